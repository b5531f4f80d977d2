/*
 * Draws a guide overlay: a dark full-view layer with shapes cut out of it, then icon bitmaps on
 * top. The setters swap the lists and call invalidate, so the next onDraw uses the new lists.
 * onDraw first paints the dark color into an offscreen layer. It then erases that layer wherever
 * each mask bitmap is opaque, merges the layer back, and finally draws the icon bitmaps normally.
 */
package com.taltatia.ddoctor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 新手引导蒙层：半透明黑底，按 mask 图形挖出高亮区域，再画上引导图
 */
public class MaskView extends View {

    /**
     * Alpha 0xb2 out of 0xff, so the black covers at about 70% opacity.
     */
    private static final int MASK_COLOR = 0xb2000000;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * With DST_OUT, drawing a bitmap removes what is already there in proportion to the bitmap's
     * alpha, which is how the holes are cut.
     */
    private final Paint mClearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<MaskInfo> mMaskList = new ArrayList<MaskInfo>();
    private List<MaskInfo> mIconList = new ArrayList<MaskInfo>();

    public MaskView(Context context) {
        this(context, null);
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // Being clickable, the overlay takes taps itself, so views underneath do not receive them
        // while it is shown.
        setClickable(true);
    }

    /**
     * The given list is kept by reference, so later changes to it show on the next redraw. Null
     * becomes an empty list so onDraw can loop without a null check.
     */
    public void setmMaskList(List<MaskInfo> maskList) {
        mMaskList = maskList == null ? new ArrayList<MaskInfo>() : maskList;
        invalidate();
    }

    public void setmIconList(List<MaskInfo> iconList) {
        mIconList = iconList == null ? new ArrayList<MaskInfo>() : iconList;
        invalidate();
    }

    /**
     * Returns the input unchanged when it is null or either size is zero or negative. Otherwise it
     * returns a filtered copy scaled to width × height.
     */
    public static Bitmap scaleMaskBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The offscreen layer limits DST_OUT to the dark fill. Drawing straight onto the canvas
        // would also erase whatever the parent had drawn beneath this view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(MASK_COLOR);
        for (MaskInfo info : mMaskList) {
            if (info.bitmap != null) {
                canvas.drawBitmap(info.bitmap, info.x, info.y, mClearPaint);
            }
        }
        // Icons are drawn after the layer is restored, so they sit above the overlay and are never
        // cut by the masks.
        canvas.restoreToCount(layer);
        for (MaskInfo info : mIconList) {
            if (info.bitmap != null) {
                canvas.drawBitmap(info.bitmap, info.x, info.y, mPaint);
            }
        }
    }

    /**
     * This is an inner class that is not static, so callers create it through a MaskView instance
     * (maskView.new MaskInfo(...)). x and y give the bitmap's top-left corner in view pixels.
     */
    public class MaskInfo {
        public int x;
        public int y;
        public Bitmap bitmap;

        public MaskInfo(int x, int y, Bitmap bitmap) {
            this.x = x;
            this.y = y;
            this.bitmap = bitmap;
        }
    }
}
