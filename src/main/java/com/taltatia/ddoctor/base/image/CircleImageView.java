/*
 * Clips drawing to a circle inside the padding and lets ImageView draw the drawable within that
 * clip.
 */
package com.taltatia.ddoctor.base.image;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 把图片裁成圆形显示的 ImageView（圆的直径取内容区较短的一边）
 */
public class CircleImageView extends ImageView {

    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no drawable there is nothing to clip, so the normal draw runs unchanged.
        if (getDrawable() == null) {
            super.onDraw(canvas);
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        mClipPath.reset();
        // Example: a 200x100 view with 10 px padding gives a 180x80 area centred at (100, 50) with
        // radius 40.
        mClipPath.addCircle(cx, cy, Math.min(width, height) / 2f, Path.Direction.CW);
        // The canvas state is saved and restored around the draw, so the clip does not carry over
        // to anything drawn later on this canvas.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
