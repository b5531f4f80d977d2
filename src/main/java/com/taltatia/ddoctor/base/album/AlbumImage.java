/*
 * Keeps its own Matrix in step with the displayed bitmap. setImageBitmap and onSizeChanged
 * recompute a fit-to-view scale (mScaleRate) and centre the image, and zoomTo and postTranslate
 * then apply changes on top of that. Each zoom or pan passes through keepInBounds before
 * setImageMatrix. Zoom stays between mScaleRate and four times it, and the image leaves no gap on
 * an axis where it is larger than the view. With a resource image instead of a bitmap, the zoom
 * calls do nothing.
 */
package com.taltatia.ddoctor.base.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.request.target.SimpleTarget;

/**
 * 图集里的一张图：加载完成后按 Matrix 居中适配显示，支持缩放和平移（手势由 AlbumPager 处理）
 */
public class AlbumImage extends ImageView {

    // 最大放大倍数（相对适配屏幕时的比例）
    private static final float MAX_ZOOM = 4f;

    // 加载这张图的 Glide 目标
    public SimpleTarget<Bitmap> target;

    private Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private float mScaleRate = 1f;

    public AlbumImage(Context context) {
        super(context);
    }

    public AlbumImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
        fitCenter();
    }

    @Override
    public void setImageResource(int resId) {
        mBitmap = null;
        super.setImageResource(resId);
    }

    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    public int getImageWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    public int getImageHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    // 适配屏幕时的缩放比例
    public float getScaleRate() {
        return mScaleRate;
    }

    /**
     * Reads the x scale entry, which equals the overall scale because only uniform scales and
     * translations are applied to mMatrix.
     */
    public float getScale() {
        mMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitCenter();
    }

    private void fitCenter() {
        // Before layout the view size is 0, so fitting waits until onSizeChanged calls this again.
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float bw = mBitmap.getWidth();
        float bh = mBitmap.getHeight();
        // Example: a 2000x1000 bitmap in a 1080x1920 view gives min(0.54, 1.92) = 0.54. It then
        // shows at 1080x540, and the translate below shifts it down by (1920 - 540) / 2 = 690.
        mScaleRate = Math.min(getWidth() / bw, getHeight() / bh);
        mMatrix.reset();
        mMatrix.postScale(mScaleRate, mScaleRate);
        mMatrix.postTranslate((getWidth() - bw * mScaleRate) / 2f, (getHeight() - bh * mScaleRate) / 2f);
        setImageMatrix(mMatrix);
    }

    // 以 (focusX, focusY) 为中心缩放到 scale
    public void zoomTo(float scale, float focusX, float focusY) {
        if (mBitmap == null) {
            return;
        }
        // Clamped so the image cannot shrink below the fitted size or grow past MAX_ZOOM times it.
        scale = Math.max(mScaleRate, Math.min(mScaleRate * MAX_ZOOM, scale));
        // mMatrix already carries the current scale, so only the ratio is applied. Going from
        // scale 1 to a target of 2 gives a factor of 2 about the focus point.
        float factor = scale / getScale();
        mMatrix.postScale(factor, factor, focusX, focusY);
        keepInBounds();
        setImageMatrix(mMatrix);
    }

    // 以控件中心为中心，在 durationMs 毫秒内缩放到 scale
    public void zoomTo(final float scale, final float durationMs) {
        if (mBitmap == null) {
            return;
        }
        final float centerX = getWidth() / 2f;
        final float centerY = getHeight() / 2f;
        final float oldScale = getScale();
        final long startTime = System.currentTimeMillis();
        post(new Runnable() {
            @Override
            public void run() {
                // Progress is linear: halfway through a 200 ms animation from 1 to 3 gives 1 + 2 *
                // 100 / 200 = 2. The last frame is clamped to exactly durationMs, so it lands on
                // the target.
                float elapsed = Math.min(durationMs, System.currentTimeMillis() - startTime);
                zoomTo(oldScale + (scale - oldScale) * elapsed / durationMs, centerX, centerY);
                if (elapsed < durationMs) {
                    // Reposts itself until the duration has elapsed, running once per message-loop
                    // turn.
                    post(this);
                }
            }
        });
    }

    public void postTranslate(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        keepInBounds();
        setImageMatrix(mMatrix);
    }

    // 图片比控件小的方向居中，比控件大的方向不留空白
    private void keepInBounds() {
        RectF rect = new RectF(0, 0, getImageWidth(), getImageHeight());
        mMatrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        // On this axis the image is centred when it fits; otherwise it is pulled back only if an
        // edge has moved inward. Example: a 1200 px wide image with left at 50 gets dx = -50.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
    }
}
