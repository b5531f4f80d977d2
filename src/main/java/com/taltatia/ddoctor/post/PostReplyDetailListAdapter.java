/*
 * Supplies a PostReplyCardView for every row and, when binding, only tells each card whether it is
 * the last row; the bound item is ignored.
 */
package com.taltatia.ddoctor.post;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.post.widget.PostReplyCardView;

public class PostReplyDetailListAdapter extends BaseRecyclerAdapter<Object> {

	public PostReplyDetailListAdapter(Context context) {
		super(context);
	}

	@Override
	protected BaseCardView getCardView(Context context, int viewType) {
		return new PostReplyCardView(context);
	}

	/**
	 * position + 1 matches getItemCount() only for the final row, e.g. index 4 of 5 items.
	 */
	@Override
	protected void onBindView(int position, BaseCardView baseCardView,
			Object topicModel) {
		((PostReplyCardView) baseCardView).setLastLine(position + 1 == getItemCount());
	}
}
