/*
 * A FrameLayout that stacks a ViewPager and a bottom-centered row of indicator dots. setPages
 * copies the data and installs an adapter that builds each page through a new Holder.
 * setPageIndicator rebuilds one dot per page, and a page listener recolors the dots on every page
 * change. Auto-turning is a Runnable that reposts itself on this view every mTurningTime ms while
 * mTurning is true. Dots depend on the data count, so setPages rebuilds them whenever indicator
 * ids are already set.
 */
package com.taltatia.ddoctor.view.convenientbanner;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.taltatia.ddoctor.view.convenientbanner.holder.CBViewHolderCreator;
import com.taltatia.ddoctor.view.convenientbanner.holder.Holder;
import com.taltatia.ddoctor.view.convenientbanner.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播广告栏：页面由 CBViewHolderCreator 生成的 Holder 显示数据，底部是页码指示点；
 * startTurning 后按间隔自动翻页，canLoop 时末页之后回到首页
 */
public class ConvenientBanner<T> extends FrameLayout {
    private final BannerViewPager mViewPager;
    private final LinearLayout mIndicatorLayout;
    private final List<ImageView> mIndicators = new ArrayList<ImageView>();
    private List<T> mDatas = new ArrayList<T>();
    private CBViewHolderCreator mHolderCreator;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Two drawable ids: index 0 for other pages, index 1 for the current page.
     */
    private int[] mIndicatorIds;
    private boolean mCanLoop = true;
    private boolean mTurning;
    private long mTurningTime;

    /**
     * Advances one page per run. For example, with 3 pages and current page 2, next is 3, which is
     * not below 3, so it goes to 0 if looping and otherwise stays on the last page. With 0 or 1
     * pages nothing moves, but the task still reposts itself.
     */
    private final Runnable mTurningTask = new Runnable() {
        @Override
        public void run() {
            // Guards against a run that was already dequeued when stopTurning removed the
            // callbacks.
            if (!mTurning) {
                return;
            }
            int count = mDatas.size();
            if (count > 1) {
                int next = mViewPager.getCurrentItem() + 1;
                if (next < count) {
                    mViewPager.setCurrentItem(next);
                } else if (mCanLoop) {
                    mViewPager.setCurrentItem(0);
                }
            }
            postDelayed(this, mTurningTime);
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new BannerViewPager(context);
        addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the pager, so the dots are drawn over the pages.
        mIndicatorLayout = new LinearLayout(context);
        mIndicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = dp2px(8);
        addView(mIndicatorLayout, lp);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicators(position);
            }
        });
    }

    public ConvenientBanner setPages(CBViewHolderCreator holderCreator, List<T> datas) {
        mHolderCreator = holderCreator;
        // The list is copied, so later changes to the caller's list do not change the adapter's
        // count.
        mDatas = datas == null ? new ArrayList<T>() : new ArrayList<T>(datas);
        // A new adapter each time resets the pager to the new data.
        mViewPager.setAdapter(new BannerPagerAdapter());
        if (mIndicatorIds != null) {
            setPageIndicator(mIndicatorIds);
        }
        return this;
    }

    /**
     * 指示点的图片：[0] 其他页，[1] 当前页
     */
    public ConvenientBanner setPageIndicator(int[] pageIndicatorIds) {
        mIndicatorIds = pageIndicatorIds;
        mIndicatorLayout.removeAllViews();
        mIndicators.clear();
        if (mDatas.size() > 1) {
            for (int i = 0; i < mDatas.size(); i++) {
                ImageView dot = new ImageView(getContext());
                dot.setPadding(dp2px(4), 0, dp2px(4), 0);
                mIndicatorLayout.addView(dot);
                mIndicators.add(dot);
            }
        }
        updateIndicators(mViewPager.getCurrentItem());
        return this;
    }

    private void updateIndicators(int current) {
        // Fewer than two ids would make index 1 out of range, so the dots are left as they are.
        if (mIndicatorIds == null || mIndicatorIds.length < 2) {
            return;
        }
        for (int i = 0; i < mIndicators.size(); i++) {
            mIndicators.get(i).setImageResource(i == current ? mIndicatorIds[1] : mIndicatorIds[0]);
        }
    }

    public ConvenientBanner setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * Any pending task is removed first, so two copies never run at once and turn pages at double
     * speed. The first flip happens one full interval after this call.
     */
    public ConvenientBanner startTurning(long turningTime) {
        if (mTurning) {
            stopTurning();
        }
        mTurning = true;
        mTurningTime = turningTime;
        postDelayed(mTurningTask, turningTime);
        return this;
    }

    public void stopTurning() {
        mTurning = false;
        removeCallbacks(mTurningTask);
    }

    public boolean isTurning() {
        return mTurning;
    }

    /**
     * With false, touch swiping stops, but auto-turning still works because it uses
     * setCurrentItem.
     */
    public void setManualPageable(boolean manualPageable) {
        mViewPager.mManualPageable = manualPageable;
    }

    /**
     * Affects only auto-turning; swiping never wraps, because the adapter's count equals the data
     * size.
     */
    public void setCanLoop(boolean canLoop) {
        mCanLoop = canLoop;
    }

    public int getCurrentItem() {
        return mViewPager.getCurrentItem();
    }

    /**
     * Rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5 + 0.5 = 5.0, so 5 px.
     */
    private int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private class BannerPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key returned by instantiateItem, so matching is by
            // identity.
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page gets a fresh Holder from the creator. createView must run before UpdateUI,
            // which fills the view with that position's data.
            Holder<T> holder = (Holder<T>) mHolderCreator.createHolder();
            View view = holder.createView(getContext());
            holder.UpdateUI(getContext(), position, mDatas.get(position));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The index passed is the data position, the same number as the page
                        // index.
                        mOnItemClickListener.onItemClick(position);
                    }
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    // 可关闭手动翻页的 ViewPager
    private static class BannerViewPager extends ViewPager {
        boolean mManualPageable = true;

        BannerViewPager(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // When manual paging is off, the pager neither intercepts nor consumes touches, so
            // child page views still receive their clicks.
            return mManualPageable && super.onTouchEvent(ev);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return mManualPageable && super.onInterceptTouchEvent(ev);
        }
    }
}
