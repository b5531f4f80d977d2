/*
 * A SwipeRefreshLayout that stops intercepting a gesture once it turns out horizontal, so
 * sideways-scrolling children keep it. DOWN records the start point and clears the flag. A MOVE
 * past the touch slop, with more horizontal than vertical travel, sets the flag. Every later event
 * in the gesture then returns false without consulting the pull-to-refresh logic.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 下拉刷新：横向滑动（如轮播图）时不拦截事件
 */
public class CustomSwipeToRefresh extends SwipeRefreshLayout {

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mHorizontalDrag;

    public CustomSwipeToRefresh(Context context) {
        this(context, null);
    }

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Reset on every new gesture, so one horizontal drag does not block the next
                // vertical pull.
                mHorizontalDrag = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHorizontalDrag) {
                    return false;
                }
                float dx = Math.abs(event.getX() - mDownX);
                float dy = Math.abs(event.getY() - mDownY);
                // For example, with a slop of 16, dx 20 and dy 5 count as horizontal. dx 20 and dy
                // 30 do not, and the refresh layout decides as usual.
                if (dx > mTouchSlop && dx > dy) {
                    mHorizontalDrag = true;
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
