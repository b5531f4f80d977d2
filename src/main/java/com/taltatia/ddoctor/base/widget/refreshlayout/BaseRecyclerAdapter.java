/*
 * A RecyclerView adapter base keeps its items in one list, builds rows from card views that
 * subclasses supply, and switches an optional empty view against a content view as the list
 * changes. Most mutators edit mDataList, notify the RecyclerView, then refresh the empty view.
 * updateUI takes a page of results for a RefreshLayout: a refresh replaces the list and a
 * load-more appends to it. The has-more flag sets mIsEnd, which drives the footer state of the
 * last card.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class BaseRecyclerAdapter<ItemModel> extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Subclasses can reach this list, and getDataList returns it as is, so edits made through
     * either skip notification and the empty-view refresh.
     */
    protected final ArrayList<ItemModel> mDataList = new ArrayList<>();
    private final Context context;
    /**
     * Set by updateUI to the inverse of hasMore; onBindViewHolder reads it to tell the last card
     * that nothing more will load.
     */
    private boolean mIsEnd = false;
    private View emptyView;
    private View contentView;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    public boolean isEnd() {
        return mIsEnd;
    }

    public ArrayList<ItemModel> getDataList() {
        return mDataList;
    }

    public void addAfterNotifyItemInserted(ItemModel itemModel) {
        mDataList.add(itemModel);
        notifyItemInserted(mDataList.size() - 1);
        refreshEmptyView(false);
    }

    /**
     * The search uses equals; when nothing matches the result is 0, the same as a match at the
     * first position.
     */
    public int getItemIndex(ItemModel itemModel) {
        for (int i = 0, size = mDataList.size(); i < size; i++) {
            if (mDataList.get(i).equals(itemModel)) {
                return i;
            }
        }
        return 0;
    }

    public void addAfter(ItemModel itemModel) {
        mDataList.add(itemModel);
        notifyDataSetChanged();
        refreshEmptyView(false);
    }

    public void addAll(ArrayList<ItemModel> dataList) {
        mDataList.addAll(dataList);
        notifyDataSetChanged();
        refreshEmptyView(false);
    }

    public void addBefore(ItemModel itemModel) {
        addBefore(0, itemModel);
    }

    public void addBefore(int i, ItemModel itemModel) {
        mDataList.add(i, itemModel);
        notifyDataSetChanged();
        refreshEmptyView(false);
    }

    /**
     * Every element equal to the argument is replaced, not only the first, and the list is redrawn
     * only if at least one matched; the size does not change, so the empty view is left alone.
     */
    public void update(ItemModel itemModel) {
        boolean isChange = false;
        for (int i = 0, size = mDataList.size(); i < size; i++) {
            if (mDataList.get(i).equals(itemModel)) {
                isChange = true;
                mDataList.set(i, itemModel);
            }
        }
        if (isChange)
            notifyDataSetChanged();
    }

    /**
     * The filter chooses items by position and value, and its update hook receives each match in
     * place; the list slots themselves are not reassigned.
     */
    public void updateWithFilter(Filter<ItemModel> filter) {
        boolean is = false;
        for (int i = 0, size = mDataList.size(); i < size; i++) {
            if (filter.equal(i, mDataList.get(i))) {
                is = true;
                filter.update(i, mDataList.get(i));
            }
        }
        if (is)
            notifyDataSetChanged();
    }

    public ItemModel getItem(Filter<ItemModel> filter) {
        for (int i = 0, size = mDataList.size(); i < size; i++) {
            if (filter.equal(i, mDataList.get(i))) {
                return mDataList.get(i);
            }
        }
        return null;
    }

    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
        refreshEmptyView(false);
    }

    /**
     * Out-of-range positions are ignored, but the empty view is still refreshed.
     */
    public void removeIndex(int pos) {
        if (pos >= 0 && pos < mDataList.size()) {
            mDataList.remove(pos);
            notifyDataSetChanged();
        }
        refreshEmptyView(false);
    }

    public void removeAll(ArrayList<ItemModel> objects) {
        // ArrayList.removeAll returns true only when something was removed, so the redraw happens
        // only then.
        if (mDataList.removeAll(objects))
            notifyDataSetChanged();
        refreshEmptyView(false);
    }

    public void remove(ItemModel object) {
        if (mDataList.remove(object))
            notifyDataSetChanged();
        refreshEmptyView(false);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(getCardView(context, viewType));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        BaseCardView cardView = holder.baseCardView;
        cardView.postion = position;
        Object o = getCardInfo(position);
        cardView.setInfo(o);
        // The first flag is true only for the last row; the second is true only when that row is
        // last and mIsEnd is set. With 10 items and no more pages, position 9 gets true, true and
        // position 8 gets false, false.
        cardView.showRefreshView(position + 1 == getItemCount(), (position + 1 == getItemCount() && mIsEnd));
        onBindView(position, cardView, o);
    }

    protected abstract BaseCardView getCardView(Context context, int viewType);

    protected abstract void onBindView(int pos, BaseCardView baseCardView, Object o);

    /**
     * By default a card is bound to its own list item; subclasses may override this to pass other
     * data.
     */
    protected Object getCardInfo(int position) {
        return getItem(position);
    }

    public ItemModel getItem(int position) {
        return mDataList.get(position);
    }

    void setEmptyView(View emptyView, View contentView) {
        this.emptyView = emptyView;
        this.contentView = contentView;
    }

    private void refreshEmptyView(boolean fromCache) {
        // Nothing changes until setEmptyView has supplied both views, or when the data came from
        // cache; otherwise the empty view shows only for zero items.
        if (emptyView != null && contentView != null && !fromCache) {
            if (mDataList.size() > 0) {
                emptyView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void updateUI(boolean isRefresh, boolean autoScroll, boolean hasMore, RefreshLayout swipeRefreshLayout, ArrayList<ItemModel> tList, boolean fromCache) {
        // A null list means the load failed: only a network refresh stops the indicator, and the
        // data and mIsEnd stay as they were.
        if (tList == null) {
            if (!fromCache && isRefresh) { //网络读取数据后错误
                swipeRefreshLayout.setRefreshing(false);
            }
        } else {
            mIsEnd = !hasMore;
            if (isRefresh) {
                // The list is cleared and refilled between lock and unlock; checkHasMore then
                // receives true when there are no more pages.
                swipeRefreshLayout.lockSwipeRefreshLayout();
                if (autoScroll)
                    swipeRefreshLayout.scrollToPositionWithOffset(0, 0);
                mDataList.clear();
                mDataList.addAll(tList);
                swipeRefreshLayout.unLockSwipeRefreshLayout();
                notifyDataSetChanged();
                swipeRefreshLayout.checkHasMore(!hasMore);
            } else {
                mDataList.addAll(tList);
                notifyDataSetChanged();
                swipeRefreshLayout.checkHasMore(!hasMore);
            }
            // Results from cache leave the refresh indicator as it is.
            if (!fromCache && isRefresh) //网络读取数据后停止刷新
                swipeRefreshLayout.setRefreshing(false);
            refreshEmptyView(fromCache);
        }
    }

    public void updateUI(boolean isRefresh, boolean hasMore, RefreshLayout swipeRefreshLayout, ArrayList<ItemModel> tList, boolean fromCache) {
        // Scrolls to the top on refresh by default.
        updateUI(isRefresh, true, hasMore, swipeRefreshLayout, tList, fromCache);
    }

    public void updateUI(boolean isRefresh, boolean hasMore, RefreshLayout swipeRefreshLayout, ArrayList<ItemModel> tList) {
        updateUI(isRefresh, hasMore, swipeRefreshLayout, tList, false);
    }

    /**
     * update does nothing by default, so a filter that only implements equal still works with
     * getItem and updateWithFilter.
     */
    public static abstract class Filter<T> {
        public void update(int pos, T object) {
        }

        public abstract boolean equal(int pos, T object);

    }
}
