package com.taltanex.sportler.view.locationsharing;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * One cluster icon made of up to four profile photos. One photo fills the icon, two share it as
 * left and right halves, with three the first takes the left half and the others the right
 * quarters, and four take a quarter each. Photos past the fourth are not drawn.
 */
public class MultiDrawable extends Drawable {
    private static final String TAG = "MultiDrawable";

    private final List<Drawable> photos;

    public MultiDrawable(List<Drawable> photos) {
        this.photos = photos;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Rect bounds = getBounds();
        final int count = Math.min(4, photos.size());
        for (int i = 0; i < count; i++) {
            drawInCell(canvas, photos.get(i), getCell(bounds, i, count));
        }
    }

    /**
     * The part of the icon for the photo at index, out of count photos.
     */
    private static Rect getCell(Rect bounds, int index, int count) {
        final int middleX = bounds.centerX();
        final int middleY = bounds.centerY();

        if (count == 1) {
            return new Rect(bounds);
        }
        if (count == 2 || (count == 3 && index == 0)) {
            return (index == 0)
                    ? new Rect(bounds.left, bounds.top, middleX, bounds.bottom)
                    : new Rect(middleX, bounds.top, bounds.right, bounds.bottom);
        }

        // Quarters are numbered row by row: 0 top left, 1 top right, 2 bottom left, 3 bottom
        // right. With three photos, photos 1 and 2 take quarters 1 and 3.
        final int quarter = (count == 3) ? index * 2 - 1 : index;
        final boolean isRight = quarter % 2 == 1;
        final boolean isBottom = quarter >= 2;
        return new Rect(
                isRight ? middleX : bounds.left,
                isBottom ? middleY : bounds.top,
                isRight ? bounds.right : middleX,
                isBottom ? bounds.bottom : middleY);
    }

    /**
     * The photo is drawn at its own bounds, scaled to cover the cell with its aspect ratio kept
     * and centred on it; whatever lies outside the cell is cut off.
     */
    private static void drawInCell(Canvas canvas, Drawable photo, Rect cell) {
        final Rect photoBounds = photo.getBounds();
        final float scale = Math.max(
                (float) cell.width() / photoBounds.width(),
                (float) cell.height() / photoBounds.height());

        canvas.save();
        canvas.clipRect(cell);
        canvas.translate(cell.exactCenterX(), cell.exactCenterY());
        canvas.scale(scale, scale);
        canvas.translate(-photoBounds.exactCenterX(), -photoBounds.exactCenterY());
        photo.draw(canvas);
        canvas.restore();
    }

    /**
     * The caller sizes the icon with setBounds. Reporting that size lets the ImageView that shows
     * it measure it.
     */
    @Override
    public int getIntrinsicWidth() {
        return getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return getBounds().height();
    }

    /**
     * Each photo keeps the alpha its own item gave it (faded by the age of the location), so no
     * common alpha is applied over it.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        for (Drawable photo : photos) {
            photo.setColorFilter(colorFilter);
        }
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
