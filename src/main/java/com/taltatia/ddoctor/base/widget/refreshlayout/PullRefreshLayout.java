/*
 * Hosts a vertical RecyclerView with a header laid out above its top edge, and supports two
 * things: pull-down-to-refresh and loading more items when scrolling stops near the end of the
 * list. onInterceptTouchEvent decides when a downward drag starts and takes the gesture from the
 * list. onTouchEvent turns drag distance into targets for the Scroller, and computeScroll applies
 * the Scroller's offset to the whole layout, which slides the header into view. A single state
 * field blocks new drags while loading or completing, and each state change is sent to header
 * listeners with the current offset. Delayed steps are posted on the hosting BaseActivity's
 * handler.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class PullRefreshLayout extends ViewGroup implements RefreshLayout {

    public static final int PRELOAD = 10;// 预留10个item之前加载更多

    private BaseHeaderView headerView;
    private RecyclerView recyclerView;
    private Scroller scroller;
    private int mTouchSlop = 0;
    /**
     * Starts at 0 (STATE_ONANIM), the only state in which isLocked() is false and a new pull can
     * begin.
     */
    private int state = 0;
    public final static int STATE_ONANIM = 0;// onAnim
    public final static int STATE_LOADING = 1;// onLoading
    public final static int STATE_COMPLETE = 2;// 刷新完毕缓冲效果
    private boolean mIsBeingDragged = false;
    /**
     * Zero means no baseline yet; the first ACTION_MOVE then takes its own y as the baseline.
     */
    private float mInitialDownY;
    /**
     * The baseline for measuring pull distance, shifted by the touch slop so the header starts
     * moving from zero instead of jumping by the slop.
     */
    private float mInitialMotionY;
    private boolean allowDragged = true;
    private static final int INVALID_POINTER = -1;
    private int mActivePointerId = INVALID_POINTER;
    private boolean mReturningToStart;
    private ArrayList<IRefreshLayoutHeaderListener> mListeners;
    private BaseRecyclerAdapter baseRecyclerAdapter;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Set when onBottomLoad fires and cleared only by checkHasMore, so a second load is not
     * requested while one is pending.
     */
    private boolean isBottomLoading = false;//正在底部加载
    private int mPreload = PRELOAD;
    /**
     * The header's measured height, which caps how far a pull can reveal it.
     */
    private int maxScroll;
    private ArrayList<IJustifyCanScrollListener> iJustifyCanScrollListeners = new ArrayList<>();
    private View emptyView;

    public PullRefreshLayout(Context context) {
        this(context, null);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setAllowDragged(boolean b) {
        allowDragged = b;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // 添加listener
    public void addIRefreshLayoutListener(IRefreshLayoutHeaderListener headerListener) {
        mListeners.add(headerListener);
    }

    private void init(Context context) {
        // The decelerate factor eases animated returns; drag updates pass duration 0, so they
        // apply at once.
        scroller = new Scroller(context, new DecelerateInterpolator(3.f));
        mListeners = new ArrayList<>();
        loadingViewTask = new LoadingViewTask();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        recyclerView = (RecyclerView) LayoutInflater.from(context).inflate(R.layout.vertical_recycler_view, null);
        addView(recyclerView);
        headerView = new BaseHeaderView(context);
        addView(headerView);
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);
        addIRefreshLayoutListener(headerView);
        ViewCompat.setChildrenDrawingOrderEnabled(this, true);
        setWillNotDraw(false);
    }

    /**
     * Animates from the Scroller's current Y to y; negative values scroll the content down and
     * reveal the header. Example: current -40, target -100 gives a delta of -60.
     */
    private void smoothTo(float y, int time) {
        scroller.startScroll(0, scroller.getCurrY(), 0, (int) y - scroller.getCurrY(), time);
        invalidate();
    }

    @Override
    public void lockSwipeRefreshLayout() {
        // A frozen RecyclerView ignores layout and scroll requests until it is unfrozen.
        recyclerView.setLayoutFrozen(true);
    }

    @Override
    public void unLockSwipeRefreshLayout() {
        recyclerView.setLayoutFrozen(false);
    }

    @Override
    public void checkHasMore(boolean hasNext) {
        // Re-arms bottom loading so the next idle scroll near the end can request another page.
        isBottomLoading = false;
        listener.onNoMoreLoad(hasNext);
    }

    public final void setOnVerticalRefreshListener(IVerticalRefreshListener listener) {
        this.listener = listener;
    }

    public final void setItemAnimator(RecyclerView.ItemAnimator itemAnimator) {
        recyclerView.setItemAnimator(itemAnimator);
    }

    @Override
    public final void scrollToPositionWithOffset(int position, int offset) {
        recyclerView.stopScroll();
        linearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    public final void scrollToPosition(int position){
        scrollToPositionWithOffset(position,0);
    }

    //平滑滚动到某个位置
    public final void smoothScrollToPosition(int position){
        linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), position);
    }

    public final LinearLayoutManager getLayoutManager() {
        return linearLayoutManager;
    }

    public final void setPreLoad(int preLoad) {
        this.mPreload = preLoad;
    }

    /**
     * A no-op default, so callbacks can be invoked without null checks until a real listener is
     * set.
     */
    private IVerticalRefreshListener listener = new IVerticalRefreshListener() {
        @Override
        public void onNoMoreLoad(boolean hasNext) {

        }

        @Override
        public void onBottomLoad() {
        }

        @Override
        public void onTopLoad() {
        }


        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    public final void setAdapter(BaseRecyclerAdapter adapter) {
        this.baseRecyclerAdapter = adapter;
        // Hands the stored empty view to the adapter; adapter must be non-null.
        baseRecyclerAdapter.setEmptyView(emptyView, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns the card stored under the R.id.card_loading tag of the view at pos; yields null when
     * no view is attached there, because the exception from the missing view is swallowed.
     */
    public <T extends BaseCardView> T getView(int pos) {
        View view = linearLayoutManager.findViewByPosition(pos);
        BaseCardView baseCardView = null;
        try {
            baseCardView = (BaseCardView) view.getTag(R.id.card_loading);
        } catch (Exception e) {
        }
        return (T) baseCardView;
    }

    /**
     * Time of the last onBottomLoad dispatch, used to throttle the repeat request.
     */
    private long lastRetry = 0;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            //底部翻页
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Example: 30 items, mPreload 10, last visible position 20 gives 20 + 10 >= 30, so
                // a load is requested unless the adapter reports its end.
                int pos = linearLayoutManager.findLastVisibleItemPosition();
                if (pos + mPreload >= recyclerView.getAdapter().getItemCount() && !baseRecyclerAdapter.isEnd()) {
                    if (!isBottomLoading) {
                        lastRetry = System.currentTimeMillis();
                        isBottomLoading = true;
                        listener.onBottomLoad();
                    } else {
                        //给予一次有限制的保险retry
                        long retry=System.currentTimeMillis();
                        // If a load has been pending for more than 15 seconds with no
                        // checkHasMore, it is requested once more and the timer restarts.
                        if (retry-lastRetry>15000) {
                            lastRetry = System.currentTimeMillis();
                            isBottomLoading = true;
                            listener.onBottomLoad();
                        }
                    }
                }
            }
            // The outer listener hears every state change, after the bottom-load check.
            listener.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            listener.onScrolled(recyclerView, dx, dy);
        }

    };

    /** 延迟加载loading view的cache */
    private LoadingViewTask loadingViewTask;
    /**
     * Enters loading and scrolls to minus the lock height, so that much of the header stays
     * visible during the refresh.
     */
    private void setLoading(int delay) {
        setState(STATE_LOADING);
        smoothTo(-headerView.getLockHeight(), delay);
    }

    /**
     * From loading, it switches to complete at once and waits delay so the completion look shows.
     * It then animates back over delay and unlocks after another delay, so with 500 dragging
     * resumes after 1000 ms. From ONANIM (a short pull released), it only springs back and
     * unlocks. A second call while complete is ignored.
     */
    private void setComplete(final int delay) {
        if (state != STATE_COMPLETE) {
            if (state == STATE_LOADING) {
                setState(STATE_COMPLETE);
                ((BaseActivity)getContext()).netUtil.getHandler().runWithDelay(new Runnable() {

                    @Override
                    public void run() {
                        smoothTo(0f, delay);
                        unLock(delay);
                    }
                }, delay);
            } else {
                smoothTo(0f, delay);
                unLock(delay);
            }
        }
    }

    private boolean isLocked() {
        // True while loading or completing, which makes onInterceptTouchEvent refuse new pulls.
        return state != STATE_ONANIM;
    }

    private void unLock(int delay) {
        ((BaseActivity)getContext()).netUtil.getHandler().runWithDelay(new Runnable() {

            @Override
            public void run() {
                setState(STATE_ONANIM);
            }
        }, delay);
    }

    private void setState(int state) {
        this.state = state;
        // The offset passed is -currY, so it is positive while the header is shown.
        notifyHeaderStateChange(state);
    }

    public boolean isRefreshing() {
        return state == STATE_LOADING;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Does nothing unless the context is a BaseActivity, since the delays run on its handler.
        if (getContext() instanceof BaseActivity) {
            if (refreshing) {
                ((BaseActivity)getContext()).netUtil.getHandler().runWithDelay(loadingViewTask, 250);
            } else {
                ((BaseActivity)getContext()).netUtil.getHandler().removeCallbacks(loadingViewTask);
                // If the task was cancelled before running, state is still ONANIM, so this just
                // scrolls back and unlocks.
                setComplete(500);
            }
        }
    }

    /**
     * Kept as one instance in loadingViewTask so removeCallbacks can cancel the pending post.
     */
    private class LoadingViewTask implements Runnable {
        @Override
        public void run() {
            setLoading(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The list fills the padded area exactly.
        recyclerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        // The header gets the exact width and an unspecified height, so it takes its natural
        // height, which becomes maxScroll.
        headerView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.UNSPECIFIED));

        maxScroll = headerView.getMeasuredHeight();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Placed entirely above the top edge (negative top), so it is visible only while the
        // layout is scrolled to a negative Y.
        headerView.layout(0, -headerView.getMeasuredHeight(), headerView.getMeasuredWidth(), 0);
        recyclerView.layout(0, 0, recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight());
    }


    public final void addIJustifyCanScroll(IJustifyCanScrollListener iJustifyCanScrollListener) {
        iJustifyCanScrollListeners.add(iJustifyCanScrollListener);
    }

    public boolean canChildScrollUp() {
        // Direction -1 tests upward scrolling, so a pull is allowed only when the list is at its
        // top and no registered listener vetoes it.
        return ViewCompat.canScrollVertically(recyclerView, -1) || justifyCanScroll();
    }

    /**
     * The first non-null listener that returns true decides; null entries are skipped, and an
     * empty list means false.
     */
    private boolean justifyCanScroll() {
        boolean can = false;
        if (iJustifyCanScrollListeners.size() != 0) {
            Iterator<IJustifyCanScrollListener> iterator = iJustifyCanScrollListeners.iterator();
            while (iterator.hasNext()) {
                IJustifyCanScrollListener listener = iterator.next();
                if (listener == null) {
                    continue;
                }
                if (listener.canScroll()) {
                    can = true;
                    break;
                }
            }
        }
        return can;
    }

    /**
     * Left empty so the request is not passed up and no flag is set; a child cannot stop this
     * layout from intercepting a drag.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {

    }

    public interface IJustifyCanScrollListener {
        boolean canScroll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        final float y;

        if (mReturningToStart && action == MotionEvent.ACTION_DOWN) {
            mReturningToStart = false;
        }

        if (!isEnabled() || mReturningToStart || canChildScrollUp() || isLocked() || !allowDragged) {
            // Fail fast if we're not in a state where a swipe is possible
            mInitialDownY = 0;
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The header picks a new title on each new gesture.
                headerView.randomTitle();
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                mIsBeingDragged = false;
                y = getMotionEventY(event, mActivePointerId);
                // -1 is the sentinel from getMotionEventY for a pointer that is not in the event.
                if (y == -1) {
                    return false;
                }
                mInitialDownY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                if (mActivePointerId == INVALID_POINTER) {
                    return false;
                }

                y = getMotionEventY(event, mActivePointerId);
                if (y == -1) {
                    return false;
                }

                // Happens when the down arrived while interception was blocked, for example while
                // the list was not yet at its top.
                if (mInitialDownY == 0) {
                    mInitialDownY = y;
                }
                final float yDiff = y - mInitialDownY;
                // Only downward motion past the slop starts a drag. Example: slop 8, down at 100,
                // move to 110 gives 10 > 8, so mInitialMotionY becomes 108.
                if (yDiff > mTouchSlop && !mIsBeingDragged) {
                    mInitialMotionY = mInitialDownY + mTouchSlop;
                    mIsBeingDragged = true;
                }
                break;

            case MotionEventCompat.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                break;
        }

        // Returning true takes the rest of the gesture from the RecyclerView and routes it to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        int pointerIndex;

        if (mReturningToStart && action == MotionEvent.ACTION_DOWN) {
            mReturningToStart = false;
        }

        // Lock and allowDragged are not checked here; a drag reaches this method only after
        // onInterceptTouchEvent has allowed it.
        if (!isEnabled() || mReturningToStart || canChildScrollUp()) {
            // Fail fast if we're not in a state where a swipe is possible
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                mIsBeingDragged = false;
                break;

            case MotionEvent.ACTION_MOVE:
                pointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);

                if (pointerIndex < 0) {
                    return false;
                }

                final float y = MotionEventCompat.getY(event, pointerIndex);
                // Pull is damped to 80%. Example: y 208 against baseline 108 gives 80, so the
                // layout scrolls to -80; past maxScroll it is clamped, and upward moves leave the
                // position unchanged.
                final float overscrollTop = (y - mInitialMotionY) * .8f;
                if (mIsBeingDragged) {
                    if (overscrollTop > 0) {
                        if (overscrollTop <= maxScroll) {
                            this.smoothTo((int) -overscrollTop, 0);
                        } else {
                            this.smoothTo(-maxScroll, 0);
                        }
                    }
                }
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                pointerIndex = MotionEventCompat.getActionIndex(event);
                // The new finger takes over as the active pointer without resetting the baseline.
                mActivePointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                onSecondaryPointerUp(event);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mActivePointerId == INVALID_POINTER) {
                    return false;
                }
                // On release past the lock height a refresh starts with a 500 ms animation; a
                // shorter pull springs back; at zero or positive Y nothing is animated.
                final int y2 = scroller.getCurrY();
                if (y2 < 0) {
                    if (y2 <= -headerView.getLockHeight()) {
                        setLoading(500);
                        listener.onTopLoad();
                    } else {
                        setComplete(500);
                    }
                }
                mIsBeingDragged = false;
                mInitialDownY = 0;
                mActivePointerId = INVALID_POINTER;

                // The release is not consumed; other handled events return true below.
                return false;
        }

        return true;
    }

    private float getMotionEventY(MotionEvent ev, int activePointerId) {
        final int index = MotionEventCompat.findPointerIndex(ev, activePointerId);
        if (index < 0) {
            // -1 signals that the pointer id is absent from this event.
            return -1;
        }
        return MotionEventCompat.getY(ev, index);
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each frame moves the whole layout to the Scroller's Y and posts another frame until the
        // animation ends.
        if (this.scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidate();
        }

    }

    private void notifyHeaderStateChange(int state) {
        // Despite the parameter name in the overload, the value sent is a pixel offset, not a
        // percentage.
        notifyHeaderStateChange(state, -scroller.getCurrY());
    }

    private void notifyHeaderStateChange(int state, float mCurrentDragPercent) {
        // IRefreshLayout scrolled
        Iterator<IRefreshLayoutHeaderListener> iterator = mListeners.iterator();
        while (iterator.hasNext()) {
            IRefreshLayoutHeaderListener listener = iterator.next();
            if (listener == null) {
                // Null entries are dropped through the iterator, so removal during the loop is
                // allowed.
                iterator.remove();
            } else {
                listener.onAnim(mCurrentDragPercent, state);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Every scroll change reports the revealed height, for example t = -80 gives 80.
        notifyHeaderStateChange(state, -t);
    }

    public View getEmptyView() {
        return emptyView;
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        // Works in either order with setAdapter, since setAdapter also passes the stored view.
        if (baseRecyclerAdapter != null) {
            baseRecyclerAdapter.setEmptyView(emptyView, this);
        }
    }
}
