package com.taltanex.sportler.tooling;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class BitmapTools {
    private static final String TAG = "BitmapTools";

    /**
     * Draws the drawable, e.g. a vector icon, into a new bitmap of its intrinsic size, for places
     * that take only bitmaps such as map markers. The drawable's bounds are set to that size.
     */
    public static Bitmap getBitmap(Drawable drawable) {
        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap encoded in the given format; quality (0 to 100) matters only for lossy formats
     * such as JPEG, PNG ignores it.
     */
    public static byte[] convertBitmapToByteArrayCompressed(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, outputStream);
        return outputStream.toByteArray();
    }
}
