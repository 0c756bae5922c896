package com.taltanex.sportler.tooling;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public class UITools {
    private static final String TAG = "UITools";

    /**
     * Converts density-independent pixels to pixels for the context's display, e.g. 15 dp gives
     * 45 px at a density of 3.
     */
    public static float convertDpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The view's top-left corner in screen pixels. It is android.graphics.Point, written out in
     * full because this package has its own Point class for geometry in meters.
     */
    public static android.graphics.Point getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new android.graphics.Point(location[0], location[1]);
    }
}
