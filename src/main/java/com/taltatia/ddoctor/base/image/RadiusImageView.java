/*
 * Clips the drawable to a rounded rectangle spanning the content area inside the padding, using
 * the public radius field for both corner radii.
 */
package com.taltatia.ddoctor.base.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角 ImageView，圆角半径（px）由 radius 指定
 */
public class RadiusImageView extends ImageView {

    /**
     * Read on each draw; zero or negative means square corners, and a new value shows on the next
     * onDraw.
     */
    public int radius;

    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RadiusImageView(Context context) {
        this(context, null);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadiusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0 || getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        // Example: a 100x100 view with 8 px padding gives the rect (8, 8, 92, 92).
        mRect.set(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // Saved and restored so the clip applies only to this draw.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
