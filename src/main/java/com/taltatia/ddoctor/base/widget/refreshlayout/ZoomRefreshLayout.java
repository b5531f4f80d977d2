/*
 * Wraps a vertical RecyclerView it creates itself and turns a downward drag at the top of the list
 * into a zoom value instead of showing a refresh header. A drag starts only in the idle state,
 * only when the list cannot scroll up, and only after the finger moves down past the touch slop.
 * The drag distance is halved, clamped to 0–120dp, and pushed to every header listener together
 * with the current state. Letting go at or past 60dp enters the loading state, holds the zoom at
 * 60dp and calls onTopLoad. setRefreshing(false) then moves to complete and animates back to 0,
 * which returns the state to idle. A scroll listener asks for more items when scrolling stops
 * within ten items of the end.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.R;

import java.util.ArrayList;

/**
 * 列表顶部下拉时不露出刷新头，而是把下拉距离交给监听者（由第一张卡片放大头图），
 * 拉过阈值松手即刷新；滚到底部附近自动加载更多
 */
public class ZoomRefreshLayout extends FrameLayout implements RefreshLayout {

    /**
     * How many items before the end a bottom load begins.
     */
    public static final int PRELOAD = 10;
    /**
     * The idle state. onInterceptTouchEvent starts a drag only while the layout is in this state.
     */
    public static final int STATE_ONANIM = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_COMPLETE = 2;

    /**
     * Ratio of finger movement to zoom: a 40px drag adds 20 to the zoom.
     */
    private static final float DRAG_RATE = 0.5f;

    private final RecyclerView recyclerView;
    private final LinearLayoutManager linearLayoutManager;
    private final ArrayList<IRefreshLayoutHeaderListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    /**
     * Both limits are cast to whole pixels from dp. At density 2, maxZoom is 240px and refreshZoom
     * is 120px.
     */
    private final int maxZoom;
    private final int refreshZoom;

    private BaseRecyclerAdapter baseRecyclerAdapter;
    private IVerticalRefreshListener listener;
    private int state = STATE_ONANIM;
    /**
     * Current zoom in pixels, written by both dragging and the animator. Every change goes through
     * setZoom, which notifies the listeners.
     */
    private float zoom = 0;
    private float mInitialDownY;
    private float mLastY;
    private boolean mIsBeingDragged;
    /**
     * While true, no further onBottomLoad is sent. checkHasMore clears it.
     */
    private boolean isBottomLoading = false;
    /**
     * Kept so that starting a new animation can cancel the one still running.
     */
    private ValueAnimator mAnimator;

    public ZoomRefreshLayout(Context context) {
        this(context, null);
    }

    public ZoomRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        maxZoom = (int) (120 * density);
        refreshZoom = (int) (60 * density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        recyclerView = new RecyclerView(context);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addIRefreshLayoutListener(IRefreshLayoutHeaderListener headerListener) {
        mListeners.add(headerListener);
    }

    public final void setOnVerticalRefreshListener(IVerticalRefreshListener listener) {
        this.listener = listener;
    }

    public final void setAdapter(BaseRecyclerAdapter adapter) {
        baseRecyclerAdapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    public final LinearLayoutManager getLayoutManager() {
        return linearLayoutManager;
    }

    // 取某个位置的卡片（卡片根布局以 R.id.card_loading 为 key 记着自己的 BaseCardView）
    public <T extends BaseCardView> T getView(int pos) {
        // findViewByPosition returns null for positions that are not laid out, such as items off
        // screen, so callers get null there.
        View view = linearLayoutManager.findViewByPosition(pos);
        if (view == null) {
            return null;
        }
        Object card = view.getTag(R.id.card_loading);
        // The cast is unchecked, so the caller's T must match the card actually stored under the
        // tag.
        return card instanceof BaseCardView ? (T) card : null;
    }

    @Override
    public final void scrollToPositionWithOffset(int position, int offset) {
        // Stopping the scroll first keeps a fling in progress from moving the list away from the
        // jump target.
        recyclerView.stopScroll();
        linearLayoutManager.scrollToPositionWithOffset(position, offset);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Passing true shows the loading zoom without calling onTopLoad. Passing false acts only
        // while loading, so calling it while idle or a second time does nothing.
        if (refreshing) {
            setState(STATE_LOADING);
            animateZoomTo(refreshZoom);
        } else if (state == STATE_LOADING) {
            setState(STATE_COMPLETE);
            animateZoomTo(0);
        }
    }

    @Override
    public void checkHasMore(boolean noMore) {
        // Re-arms bottom loading, so the next idle stop near the end can request more items.
        isBottomLoading = false;
        if (listener != null) {
            listener.onNoMoreLoad(noMore);
        }
    }

    @Override
    public void lockSwipeRefreshLayout() {
        // Freezing the RecyclerView holds its layout and scrolling still until
        // unLockSwipeRefreshLayout runs.
        recyclerView.setLayoutFrozen(true);
    }

    @Override
    public void unLockSwipeRefreshLayout() {
        recyclerView.setLayoutFrozen(false);
    }

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE && baseRecyclerAdapter != null) {
                int pos = linearLayoutManager.findLastVisibleItemPosition();
                // Example with 50 items: last visible position 40 gives 40 + 10 >= 50 and triggers
                // a load, while 39 does not. The adapter's isEnd stops loads once the data is
                // exhausted.
                if (pos + PRELOAD >= baseRecyclerAdapter.getItemCount() && !baseRecyclerAdapter.isEnd() && !isBottomLoading) {
                    isBottomLoading = true;
                    if (listener != null) {
                        listener.onBottomLoad();
                    }
                }
            }
            // Every scroll state change is passed on to the listener after the bottom-load check.
            if (listener != null) {
                listener.onScrollStateChanged(recyclerView, newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (listener != null) {
                listener.onScrolled(recyclerView, dx, dy);
            }
        }
    };

    private boolean canChildScrollUp() {
        return ViewCompat.canScrollVertically(recyclerView, -1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The drag flag is reset here so that onTouchEvent passes later events to super.
        if (!isEnabled() || state != STATE_ONANIM || canChildScrollUp()) {
            mIsBeingDragged = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialDownY = mLastY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only downward movement past the slop counts. Resetting mLastY makes the zoom
                // start from this point rather than jumping by the slop distance.
                if (!mIsBeingDragged && event.getY() - mInitialDownY > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the RecyclerView and sends it to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an active drag, events get the default FrameLayout handling.
        if (!mIsBeingDragged) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                // Example: with zoom at 30, a 40px downward move gives 30 + 20 = 50. Upward moves
                // lower the zoom, which is clamped between 0 and maxZoom.
                setZoom(Math.max(0, Math.min(maxZoom, zoom + (y - mLastY) * DRAG_RATE)));
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                // The state becomes loading before the animation starts, so listeners see the
                // loading state with every frame.
                if (zoom >= refreshZoom) {
                    setState(STATE_LOADING);
                    animateZoomTo(refreshZoom);
                    if (listener != null) {
                        listener.onTopLoad();
                    }
                } else {
                    // Below the threshold the zoom springs back while the state stays idle.
                    animateZoomTo(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void animateZoomTo(float target) {
        // Cancelling first means only one animator ever writes the zoom.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // The animation starts from the current zoom, so the return is continuous from wherever
        // the drag stopped.
        mAnimator = ValueAnimator.ofFloat(zoom, target);
        mAnimator.setDuration(300);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                setZoom(value);
                // When the return animation in the complete state reaches 0, the layout goes back
                // to idle and accepts new drags.
                if (value == 0 && state == STATE_COMPLETE) {
                    setState(STATE_ONANIM);
                }
            }
        });
        mAnimator.start();
    }

    private void setZoom(float zoom) {
        this.zoom = zoom;
        notifyListeners();
    }

    private void setState(int state) {
        this.state = state;
        notifyListeners();
    }

    /**
     * Listeners are called in the order they were registered, and each receives the same zoom and
     * state.
     */
    private void notifyListeners() {
        for (IRefreshLayoutHeaderListener headerListener : mListeners) {
            headerListener.onAnim(zoom, state);
        }
    }
}
