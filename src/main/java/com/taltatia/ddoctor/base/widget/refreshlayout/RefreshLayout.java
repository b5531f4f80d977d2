/*
 * Operations callers use to drive a refreshable list: refresh indicator, paging end, freezing,
 * positioning.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

public interface RefreshLayout {
	
	void setRefreshing(boolean refreshing);
	
	void checkHasMore(boolean hasMore);
	
	void lockSwipeRefreshLayout();
	
	void unLockSwipeRefreshLayout();
	
	void scrollToPositionWithOffset(int position, int offset);
}
