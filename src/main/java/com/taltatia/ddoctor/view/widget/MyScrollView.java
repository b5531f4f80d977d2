/*
 * A ScrollView that, after each scroll change, reports the new vertical offset and then whether it
 * grew or shrank.
 */
package com.taltatia.ddoctor.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可以监听纵向滚动位置的 ScrollView
 */
public class MyScrollView extends ScrollView {

    private OnScrollListener mOnScrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(t);
            // A growing scrollY means the content moved up. A horizontal-only change, where t
            // equals oldt, reports just onScroll.
            if (t > oldt) {
                mOnScrollListener.onScrollUp();
            } else if (t < oldt) {
                mOnScrollListener.onScrollDown();
            }
        }
    }

    public interface OnScrollListener {
        void onScroll(int scrollY);

        // 内容向上滚动（手指上滑）
        void onScrollUp();

        /**
         * scrollY decreased, so the content moved down toward its top.
         */
        void onScrollDown();
    }
}
