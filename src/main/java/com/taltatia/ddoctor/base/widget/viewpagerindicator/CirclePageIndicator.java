/*
 * Draws one translucent dot for each page of the attached ViewPager's adapter and a solid white
 * dot that slides between them while pages scroll. setViewPager detaches its listeners from any
 * previous pager, registers them on the new one and records the current page. onPageScrolled
 * stores the page position and its fractional offset, and onDraw places the selected dot at that
 * fractional step. The dot count is read from the adapter on every measure and draw, so a new
 * adapter changes the number of dots.
 */
package com.taltatia.ddoctor.base.widget.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager 的圆点页码指示器，当前页为实心白点，随翻页滑动
 */
public class CirclePageIndicator extends View {

    private final Paint mPaintNormal = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The radius is 3dp and the gap 8dp. At density 2 each dot is 12px wide with 16px between
     * dots.
     */
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    private int mScrollPosition;
    private float mScrollOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mGap = 8 * density;
        // Alpha 0x66 makes the unselected dots about 40% opaque white.
        mPaintNormal.setColor(0x66ffffff);
        mPaintSelected.setColor(0xffffffff);
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterChangeListener);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(mPageChangeListener);
        // 换了 adapter（如删除图片后）点数跟着变
        viewPager.addOnAdapterChangeListener(mAdapterChangeListener);
        // Starting from the current item places the dot correctly before any scroll callback
        // arrives.
        mScrollPosition = viewPager.getCurrentItem();
        mScrollOffset = 0;
        // The view's width depends on the page count, so a new pager needs a remeasure as well as
        // a redraw.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        // With no pager or no adapter the count is 0. The view then measures to its padding plus
        // one pixel and draws nothing.
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Example with 5 pages at density 2: 5 * 12 + 4 * 16 = 124, plus 1 and the padding. The
        // extra pixel makes up for the fraction lost in the int cast.
        int width = (int) (count * 2 * mRadius + Math.max(0, count - 1) * mGap) + getPaddingLeft() + getPaddingRight() + 1;
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float step = 2 * mRadius + mGap;
        float totalWidth = count * 2 * mRadius + (count - 1) * mGap;
        // left is the centre of the first dot with the row centred in the view. Example: width 200
        // and total 124 give (200 - 124) / 2 + 6 = 44.
        float left = (getWidth() - totalWidth) / 2f + mRadius;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, mPaintNormal);
        }
        // Example: position 1, offset 0.5 and step 28 give left + 42, halfway between dots 1 and
        // 2.
        float selectedX = left + (mScrollPosition + mScrollOffset) * step;
        canvas.drawCircle(selectedX, cy, mRadius, mPaintSelected);
    }

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // During a swipe, position is the left page of the pair on screen and the offset runs
            // from 0 to 1.
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            mScrollPosition = position;
            // Selection snaps the offset to 0, so the white dot sits exactly on the selected page.
            mScrollOffset = 0;
            requestLayout();
            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    private final ViewPager.OnAdapterChangeListener mAdapterChangeListener = new ViewPager.OnAdapterChangeListener() {
        @Override
        public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            // A new adapter may have a different page count, so the position is re-read and the
            // view is remeasured.
            mScrollPosition = viewPager.getCurrentItem();
            mScrollOffset = 0;
            requestLayout();
            invalidate();
        }
    };
}
