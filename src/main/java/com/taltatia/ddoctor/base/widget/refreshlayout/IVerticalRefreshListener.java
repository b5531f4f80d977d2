package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.support.v7.widget.RecyclerView;

/**
 * 用于OnScrollListener回调的实现
 */
public interface IVerticalRefreshListener {
    /**
     * 加载更多时处理的事件
     */
    public void onBottomLoad();

    /**
     * 已经是所有内容时的处理
     */
    public void onNoMoreLoad(boolean isEmpty);

    /**
     * 下拉刷新数据时的处理事件
     */
    public void onTopLoad();

    /**
     * 滚动时的回调
     */
    public void onScrolled(RecyclerView recyclerView, int dx, int dy);

    /**
     * 滚动状态变化时的回调
     */
    public void onScrollStateChanged(RecyclerView recyclerView, int newState);
}
