/* Stand-in for android-maps-utils (built on the Google Maps SDK, which is a stand-in here): renders a view into
 * a marker bitmap. */
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Draws the content view into a bitmap at its measured size. makeIcon(text) also shows the text in
 * a small label over the bottom-right corner.
 */
public class IconGenerator {

    private final FrameLayout container;
    private final TextView label;
    private View contentView;

    public IconGenerator(Context context) {
        container = new FrameLayout(context);
        label = new TextView(context);
        label.setTextColor(Color.BLACK);
        label.setBackgroundColor(Color.WHITE);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        int padding = Math.round(2 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, 0, padding, 0);
        container.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /** The view to draw; it goes below the label. */
    public void setContentView(View view) {
        if (contentView != null)
            container.removeView(contentView);
        contentView = view;
        container.addView(view, 0);
    }

    public Bitmap makeIcon() {
        return makeIcon(null);
    }

    public Bitmap makeIcon(CharSequence text) {
        label.setText(text);
        label.setVisibility(text == null ? View.GONE : View.VISIBLE);

        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        container.measure(unspecified, unspecified);
        int width = Math.max(1, container.getMeasuredWidth());
        int height = Math.max(1, container.getMeasuredHeight());
        container.layout(0, 0, width, height);

        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        container.draw(new Canvas(icon));
        return icon;
    }
}
