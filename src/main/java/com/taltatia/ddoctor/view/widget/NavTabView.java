/*
 * A horizontal row of equal-width tab TextViews, one per pager page, with a 2 dp indicator bar
 * drawn under the current tab. Taps call selectTab, which moves the pager. A private page listener
 * on the pager keeps mCurrentIndex and the indicator position in sync, then forwards each event to
 * the optional mPageChangeListener. The pager's adapter must be set before setViewPager, because
 * tabs are built only there.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.view.OnTabClickedListener;

/**
 * 与 ViewPager 联动的导航标签：每页一个标题（取自 adapter 的 getPageTitle），
 * 选中项下方画指示条；点当前标签回调 onTabClicked，点其它标签切页并回调 onTabSelected
 */
public class NavTabView extends LinearLayout {

    private static final int COLOR_NORMAL = 0xff666666;
    private static final int COLOR_SELECTED = 0xffff5a5f;

    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;
    private OnTabClickedListener mTabListener;
    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * Index of the tab colored as selected.
     */
    private int mCurrentIndex;
    /**
     * mScrollPosition and mScrollOffset track the pager while it is being dragged; they place the
     * indicator between tabs.
     */
    private int mScrollPosition;
    private float mScrollOffset;

    public NavTabView(Context context) {
        this(context, null);
    }

    public NavTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // LinearLayout skips onDraw by default; without this the indicator would never be drawn.
        setWillNotDraw(false);
        mIndicatorPaint.setColor(COLOR_SELECTED);
    }

    public void setTabListener(OnTabClickedListener listener) {
        mTabListener = listener;
    }

    protected void setPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            // Detaches from the old pager so its page changes no longer move this tab bar.
            mViewPager.removeOnPageChangeListener(mInnerPageListener);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(mInnerPageListener);
        mCurrentIndex = viewPager.getCurrentItem();
        mScrollPosition = mCurrentIndex;
        mScrollOffset = 0f;
        // Tabs reflect the adapter's count and titles at this moment. A later change in the
        // adapter's count is not picked up until setViewPager is called again.
        buildTabs();
    }

    protected void selectTab(int index) {
        if (mViewPager != null) {
            // If the page changes, the pager also calls the inner listener's onPageSelected, which
            // sets the same index.
            mViewPager.setCurrentItem(index);
        }
        mCurrentIndex = index;
        mScrollPosition = index;
        mScrollOffset = 0f;
        refreshTabs();
    }

    private void buildTabs() {
        removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tab.setText(adapter.getPageTitle(i));
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the selected tab only reports onTabClicked. Any other tab switches
                    // pages first, then reports onTabSelected.
                    if (index == mCurrentIndex) {
                        if (mTabListener != null) {
                            mTabListener.onTabClicked(index);
                        }
                    } else {
                        selectTab(index);
                        if (mTabListener != null) {
                            mTabListener.onTabSelected(index);
                        }
                    }
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the row.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        refreshTabs();
    }

    private void refreshTabs() {
        // Assumes every child is a TextView, as buildTabs adds them.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == mCurrentIndex ? COLOR_SELECTED : COLOR_NORMAL);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        // Clamped to the last tab in case the pager reports a position beyond the tabs.
        View tab = getChildAt(Math.min(mScrollPosition, count - 1));
        float tabWidth = tab.getWidth();
        float indicatorWidth = tabWidth / 2;
        // The bar is half a tab wide and centered, then shifted by the scroll fraction. For
        // example, with a tab width of 200, the tab at left 200 and offset 0.5, left = 200 + 100 +
        // 50 = 350, and the bar spans 350 to 450. This uses one tab's width for the shift, which
        // matches because the tabs have equal weights.
        float left = tab.getLeft() + mScrollOffset * tabWidth + (tabWidth - indicatorWidth) / 2;
        // 2 dp converted to pixels.
        float height = 2 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - height, left + indicatorWidth, getHeight(), mIndicatorPaint);
    }

    private final ViewPager.OnPageChangeListener mInnerPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mScrollPosition = position;
            mScrollOffset = positionOffset;
            invalidate();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            mCurrentIndex = position;
            refreshTabs();
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };
}
