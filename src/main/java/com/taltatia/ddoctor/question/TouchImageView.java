/*
 * Displays one bitmap through an image matrix that can be pinch-zoomed, dragged and flung.
 * ZoomDetector handles two-finger scaling, and GestureDetector handles drags and flings. Every
 * handler edits mCurMatrix, then doCenter clamps it so the image fills or is centred in the view,
 * or vertically in an optional centre region, before the matrix is applied. Zoom frames and fling
 * steps build on the mSavedMatrix snapshot rather than the previous frame. While the image can
 * move, the parent is kept from intercepting; at an edge the drag is handed back to it.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.Scroller;

public class TouchImageView extends ImageView implements GestureDetector.OnGestureListener, ZoomDetector.OnZoomListener {
    private static final String TAG = TouchImageView.class.getSimpleName();

    public boolean mCommonIsGet = false;

    /**
     * The displayed transform; each gesture edits it and then applies it with setImageMatrix.
     */
    protected Matrix mCurMatrix = new Matrix();
    /**
     * Lower zoom bound used by onZoom; showBitmapCenterCrop may lower it to its fit scale.
     */
    private float mMinScale = 1f; // 最小比例
    /**
     * Upper zoom bound used by onZoom; showBitmapCenterCrop may raise it to its fit scale.
     */
    private float mMaxScale = 7f; // 最大比例
    /**
     * When set, vertical centring and the top/bottom checks use this rectangle instead of the view
     * height; horizontal centring always uses the view width. showBitmapCenterCrop needs it.
     */
    private RectF mCenterRegion; // 中心可视区域

    /**
     * Snapshot of mCurMatrix taken at zoom start and end and before a fling; zoom frames and fling
     * steps are computed from it.
     */
    private Matrix mSavedMatrix = new Matrix(); // 快照
    private Bitmap mBitmap;
    private GestureDetector mGestureDetector;
    private ZoomDetector mZoomDetector;

    private FlingRunnable mFlingRunnable = new FlingRunnable();

    private boolean mIsDoubleClickDisabled;
    private boolean mIsZoomDisabled;
    private OnBitmapScalChangedListener mOnBitmapScalChangedListener;

    public TouchImageView(Context context) {
        super(context);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setIsZoomDisabled(boolean isZoomDisabled) {
        mIsZoomDisabled = isZoomDisabled;
    }

    private void init() {
        // MATRIX scale type is what makes setImageMatrix control the drawing.
        setScaleType(ImageView.ScaleType.MATRIX);
        mGestureDetector = new GestureDetector(getContext(), this);
        mGestureDetector.setIsLongpressEnabled(false);
        mZoomDetector = new ZoomDetector(getContext(), this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no bitmap the touch is declined, so the parent receives the gesture.
        if (isBitmapNotExists()) {
            return false;
        }

        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new touch halts a running fling, so the finger takes over at once.
            mFlingRunnable.stop();
        }

        boolean isDealed = false;
        if (isEnabled()) {
            // Only an enabled view zooms; the gesture detector always sees the event, and its
            // callbacks check isEnabled themselves.
            isDealed = mZoomDetector.onTouchEvent(ev);
        }
        mGestureDetector.onTouchEvent(ev);

        if (action == MotionEvent.ACTION_DOWN) {
            // Claims the gesture at the first touch so a scrolling parent cannot intercept it;
            // onScroll gives it back at an edge.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (action == MotionEvent.ACTION_DOWN) {
            // Returning true for the down event is what delivers the following move and up events
            // to this view.
            isDealed = true;
        }

        return isDealed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Recentres and reapplies the matrix after every layout, so a size change keeps the image
        // placed.
        setImageMatrixCenter();
    }

    @Override
    public boolean onZoomStart(MotionEvent evDown, MotionEvent evDownPointer) {
        if (mIsZoomDisabled) {
            return false;
        }

        // onZoom rebuilds the matrix from this snapshot on each frame.
        mSavedMatrix.set(mCurMatrix);
        return true;
    }

    @Override
    public boolean onZoomEnd(MotionEvent evDown, MotionEvent evDownPointer, MotionEvent evUppointer) {
        if (mIsZoomDisabled) {
            return false;
        }

        // Later zooms and flings start from the finished result.
        mSavedMatrix.set(mCurMatrix);
        return true;
    }

    @Override
    public boolean onZoom(MotionEvent evDown, MotionEvent evDownPointer, MotionEvent evDoing, PointF middlePoint,
                          float scale) {
        if (mIsZoomDisabled) {
            return false;
        }

        if (isBitmapNotExists()) {
            return false;
        }

        // scale is the total factor since the gesture started, so the matrix is reset to the
        // snapshot before scaling.
        mCurMatrix.set(mSavedMatrix);
        float lastScale = getCurrentScale();// 原来的变化比例
        float curScale = lastScale * scale;// 当前scale

        // 缩小
        if (curScale < mMinScale) {
            // Clamps the result to the bounds: with lastScale 2 and scale 0.4 the total 0.8 is
            // below mMinScale 1, so scale becomes 0.5 and the image ends at exactly 1.
            scale = mMinScale / lastScale;
        }// 放大
        else if (curScale > mMaxScale) {
            scale = mMaxScale / lastScale;
        }

        // Only reached when lastScale is 0, where the division above gives infinity.
        if (scale == Float.POSITIVE_INFINITY) {
            scale = mMinScale;
        }

        // Scales about the midpoint between the fingers, then recentres so no gap is left.
        mCurMatrix.postScale(scale, scale, middlePoint.x, middlePoint.y);
        setImageMatrixCenter();

        if (mOnBitmapScalChangedListener != null) {
            // isScaled is true when the scale is above 1; the rectangle is the bitmap in view
            // coordinates.
            mOnBitmapScalChangedListener.onScaleChanged(getCurrentScale() > 1f, getCurrentRect());
        }

        return true;
    }

    public void setImageBitmap(Bitmap bm) {
        // Kept because sizing, centring and touch handling read its dimensions; the matrix is not
        // reset here.
        mBitmap = bm;
        super.setImageBitmap(bm);
    }

    private void setImageMatrixCenter() {
        center(true, true);
        setImageMatrix(mCurMatrix);
    }

    @Override
    public void setImageResource(int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // Non-bitmap drawables leave mBitmap null, which disables gestures and centring.
        mBitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // Centres the drawable's minimum size in the view, e.g. view width 1080 and width 500 give
        // dx 290; the halves use integer division.
        float dx = (getWidth() - drawable.getMinimumWidth()) / 2;
        float dy = (getHeight() - drawable.getMinimumHeight()) / 2;
        mCurMatrix.setTranslate(dx, dy);
        setImageMatrixCenter();
        setImageDrawable(drawable);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!isEnabled() || isBitmapNotExists()) {
            return false;
        }

        int initialVelocityX, initialVelocityY;
        // Only the dominant axis flings; the other velocity is dropped.
        if (Math.abs(velocityX) > Math.abs(velocityY)) {
            initialVelocityX = (int) velocityX;
            initialVelocityY = 0;
        } else {
            initialVelocityX = 0;
            initialVelocityY = (int) velocityY;
        }

        // Fling steps are added onto this snapshot by trackMotionScroll.
        mSavedMatrix.set(mCurMatrix);
        mFlingRunnable.startUsingVelocity(initialVelocityX, initialVelocityY);
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // While two fingers are zooming, drags are ignored.
        if (mZoomDetector != null && mZoomDetector.isZooming()) {
            return false;
        }

        RectF rect = getCurrentRect();

        // Distances are previous minus current position, so a negative distanceX means the finger
        // moved right. If the image edge on that side is already within one pixel of the view
        // edge, the parent may intercept and the drag is declined.
        if (Math.abs(distanceX) > Math.abs(distanceY)) {
            if ((rect.left > -1 && distanceX < 0) || (rect.right < getWidth() + 1 && distanceX > 0)) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        } else if (Math.abs(distanceY) > Math.abs(distanceX)) {
            if ((rect.top > -1 && distanceY < 0) || (rect.bottom < getHeight() + 1 && distanceY > 0)) {
                getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        }

        if (isEnabled() && !isBitmapNotExists()) {
            float dy;
            // Vertical movement is slowed to a third once the image is at its top or bottom limit.
            if (isScroolToBottom() || isScroolToTop()) {
                dy = distanceY / 3f;
            } else {
                dy = distanceY;
            }

            // Translates opposite to the distance so the image follows the finger.
            mCurMatrix.postTranslate(-distanceX, -dy); // 平移图片
            // setImageMatrixCenter below clamps both axes again and applies the matrix.
            center(true, false);
            setImageMatrixCenter();
            return true;
        }

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    public void showBitmapCenterCrop(Bitmap bitmap) {
        try {
            if (bitmap != null && mBitmap != bitmap) { // 换成新的bitmap
                setImageBitmap(bitmap);
            }

            if (mFlingRunnable != null) {
                mFlingRunnable.stop();
            }

            // Scale that makes the bitmap cover the centre region in both directions, e.g. a
            // 1080x600 region and a 540x600 bitmap give 2 and 1, so 2 is used. With no region or
            // bitmap the exception is caught and printed, and the matrix is left as it was.
            float ratio1 = mCenterRegion.width() / mBitmap.getWidth();
            float ratio2 = mCenterRegion.height() / mBitmap.getHeight();
            float scale = Math.max(ratio1, ratio2); // 保证宽高都不小于可视区域

            // The zoom bounds are widened so the user can zoom back to this fit scale.
            mMinScale = Math.min(mMinScale, scale);
            mMaxScale = Math.max(mMaxScale, scale);

            // setScale drops any previous translation; centring below positions the image.
            mCurMatrix.setScale(scale, scale); // 缩放
            setImageMatrixCenter();

            if (mOnBitmapScalChangedListener != null) {
                mOnBitmapScalChangedListener.onScaleChanged(scale > 1f, getCurrentRect());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMinScale(float scale) {
        mMinScale = scale;
    }

    public void setMaxScale(float scale) {
        mMaxScale = scale;
    }

    public float getCurrentScale() {
        // Reads the X scale only, since every scale applied here uses equal X and Y factors.
        float[] values = new float[9];
        mCurMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public Matrix getCurMatrix() {
        return mCurMatrix;
    }

    public RectF getCurrentRect() {
        // Maps the bitmap bounds through the current matrix into view coordinates; mBitmap must be
        // set.
        Matrix m = new Matrix();
        m.set(mCurMatrix);
        RectF rect = new RectF(0, 0, getBitmapWidth(), getBitmapHeight());
        m.mapRect(rect);
        return rect;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void center(final boolean horizontal, final boolean vertical) {
        // Before the view has a size, centring is posted to run once the view is laid out.
        if (getHeight() <= 0 || getWidth() <= 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    doCenter(horizontal, vertical);
                }
            });
        } else {
            doCenter(horizontal, vertical);
        }
    }

    private void doCenter(boolean horizontal, boolean vertical) {
        if (isBitmapNotExists()) {
            return;
        }

        // One translation for both axes is derived from the current rectangle and applied once at
        // the end.
        RectF bitmapRect = getCurrentRect();

        float deltaX = 0;
        float deltaY = 0;

        if (vertical) {
            // 可视区域高度
            if (mCenterRegion != null) {// 设置了区域
                float centerRegionHeight = mCenterRegion.height();

                if (bitmapRect.height() < centerRegionHeight) {
                    // Example: region top 100 and height 600 with a 400-high image at top 0 gives
                    // deltaY 200, so the image spans 200 to 600, centred in 100 to 700.
                    deltaY = (centerRegionHeight - bitmapRect.height()) / 2f - bitmapRect.top + mCenterRegion.top;// 设置中心区域后，居中对齐到中心区域

                } else if (bitmapRect.top > mCenterRegion.top) {// 图片上部分出现空白
                    deltaY = mCenterRegion.top - bitmapRect.top;

                } else if (bitmapRect.bottom < mCenterRegion.bottom) {// 图片下部分出现空白
                    deltaY = mCenterRegion.bottom - bitmapRect.bottom;

                }
            } else { // 未设置区域
                float imageViewHeight = getHeight();

                // A shorter image is centred; a taller one is moved only to close a gap at the top
                // or bottom, otherwise it stays put.
                if (bitmapRect.height() < imageViewHeight) {
                    deltaY = (imageViewHeight - bitmapRect.height()) / 2f - bitmapRect.top;// 居中对齐

                } else if (bitmapRect.top > 0) {// 图片上部分出现空白
                    deltaY = -bitmapRect.top;

                } else if (bitmapRect.bottom < imageViewHeight) {// 图片下部分出现空白
                    deltaY = imageViewHeight - bitmapRect.bottom;

                } else if (bitmapRect.height() == imageViewHeight) {// 图片高度等于imageview的高度
                    deltaY = 0;

                }
            }

        }

        if (horizontal) {
            float imageViewWidth = getWidth();

            // Same rule horizontally, always against the full view width.
            if (bitmapRect.width() < imageViewWidth) {
                deltaX = (imageViewWidth - bitmapRect.width()) / 2f - bitmapRect.left;// 居中对齐

            } else if (bitmapRect.left > 0) {// 图片左部分出现空白
                deltaX = -bitmapRect.left;

            } else if (bitmapRect.right < imageViewWidth) {// 图片右部分出现空白
                deltaX = imageViewWidth - bitmapRect.right;

            } else if (bitmapRect.width() == imageViewWidth) {// 图片宽度等于imageview的宽度
                deltaX = 0;

            }
        }

        mCurMatrix.postTranslate(deltaX, deltaY);
    }

    public void setCenterRegion(RectF centerRegion) {
        mCenterRegion = centerRegion;
    }

    private void trackMotionScroll(int deltaX, int deltaY) {

        // Each fling step is applied to the snapshot and then re-snapshotted, so the per-frame
        // deltas accumulate.
        mCurMatrix.set(mSavedMatrix);
        mCurMatrix.postTranslate(deltaX, deltaY);

        center(true, true);
        setImageMatrixCenter();

        mSavedMatrix.set(mCurMatrix);
    }

    private boolean isBitmapNotExists() {
        return mBitmap == null;
    }

    private int getBitmapWidth() {
        return mBitmap.getWidth();
    }

    private int getBitmapHeight() {
        return mBitmap.getHeight();
    }

    /**
     * 是否已经滚到了顶端
     */
    private boolean isScroolToTop() {
        // For an image shorter than the area, the top counts as reached when it sits below its
        // centred position, measured against the full view height even with a region; otherwise
        // its top edge must reach the view top or the region top.
        RectF rect = getCurrentRect();

        if (mCenterRegion == null) {
            if (isOneScreen()) {
                return rect.top > (getHeight() - rect.height()) / 2f;
            } else {
                return rect.top >= 0;
            }
        } else {
            if (isOneScreen()) {
                return rect.top > (getHeight() - rect.height()) / 2f;
            } else {
                return rect.top >= mCenterRegion.top;
            }
        }
    }

    /**
     * 是否已经滚到了底端
     */
    private boolean isScroolToBottom() {
        // Mirror of isScroolToTop for the bottom edge: centred position for short images, else the
        // view bottom or the region bottom.
        RectF rect = getCurrentRect();

        if (mCenterRegion == null) {
            if (isOneScreen()) {
                return rect.bottom <= getHeight() / 2 + rect.height() / 2f;
            } else {
                return rect.bottom <= getHeight();
            }
        } else {
            if (isOneScreen()) {
                return rect.bottom <= getHeight() / 2 + rect.height() / 2f;
            } else {
                return rect.bottom <= mCenterRegion.bottom;
            }
        }
    }

    /**
     * 是否是一屏以内的图片
     */
    private boolean isOneScreen() {
        RectF rect = getCurrentRect();

        // Compares the image height with the view height, or with the region height when a region
        // is set.
        if (mCenterRegion == null) {
            return rect.height() < getHeight();
        }

        return rect.height() < mCenterRegion.height();
    }

    /**
     * Drives a fling with a Scroller. It posts itself once per frame and moves the image by the
     * change in scroller position since the previous frame.
     */
    private class FlingRunnable implements Runnable {

        private Scroller mScroller;
        private int mLastFlingX;
        private int mLastFlingY;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            removeCallbacks(this);
        }

        public void startUsingVelocity(int initialVelocityX, int initialVelocityY) {
            if (initialVelocityX == 0 && initialVelocityY == 0) {
                return;
            }

            startCommon();

            // A negative velocity starts at Integer.MAX_VALUE so the scroller, bounded to 0 to
            // MAX_VALUE, has room to move down; a positive one starts at 0.
            int initialX = initialVelocityX < 0 ? Integer.MAX_VALUE : 0;
            mLastFlingX = initialX;
            mLastFlingY = initialVelocityY < 0 ? Integer.MAX_VALUE : 0;
            mScroller.fling(initialX, mLastFlingY, initialVelocityX, initialVelocityY, 0, Integer.MAX_VALUE, 0,
                    Integer.MAX_VALUE);
            // The first step runs on a later pass of the UI message loop.
            post(this);
        }

        public void stop() {
            // Drops any pending frame and finishes the scroller, so a later run would not move the
            // image further.
            removeCallbacks(this);
            endFling();
        }

        private void endFling() {
            mScroller.forceFinished(true);
        }

        public void run() {

            // Stops the fling if the bitmap was removed meanwhile.
            if (isBitmapNotExists()) {
                endFling();
                return;
            }

            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();

            // Clamp each step to at most one view size
            int deltaX = x - mLastFlingX;
            // Caps each step at one view size, e.g. a 1500 px jump in a 1080 px wide view moves
            // 1080.
            deltaX = deltaX > 0 ? Math.min(getWidth(), deltaX) : Math.max(-getWidth(), deltaX);
            int deltaY = y - mLastFlingY;
            deltaY = deltaY > 0 ? Math.min(getHeight(), deltaY) : Math.max(-getHeight(), deltaY);

            trackMotionScroll(deltaX, deltaY);

            // Keeps posting while the scroller reports motion, remembering this frame's position
            // as the base for the next delta.
            if (more) {
                mLastFlingX = x;
                mLastFlingY = y;
                post(this);
            } else {
                endFling();
            }
        }
    }

    public static interface OnBitmapScalChangedListener {
        public void onScaleChanged(boolean isScaled, RectF bitmapRect);
    }

    public void setOnBitmapScalChangedListener(OnBitmapScalChangedListener listener) {
        mOnBitmapScalChangedListener = listener;
    }

}
