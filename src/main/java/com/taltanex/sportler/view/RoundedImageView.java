package com.taltanex.sportler.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image cut to a circle, for profile and contact photos. It is a
 * plain ImageView otherwise, so setImageBitmap, setImageURI and Picasso's into() all work on it.
 */
public class RoundedImageView extends ImageView {
    private static final String TAG = "RoundedImageView";

    private final Path clipPath = new Path();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centred in the area inside the padding, its diameter the shorter side of
        // that area. Whatever ImageView draws outside it is clipped away.
        final int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        final float centerX = getPaddingLeft() + contentWidth / 2f;
        final float centerY = getPaddingTop() + contentHeight / 2f;
        final float radius = Math.min(contentWidth, contentHeight) / 2f;

        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
