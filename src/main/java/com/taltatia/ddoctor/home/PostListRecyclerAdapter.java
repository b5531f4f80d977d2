/*
 * A RecyclerView-style adapter over BaseRecyclerAdapter with untyped items. It creates a new
 * PostCardView for every view type, and its onBindView leaves the card unchanged.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;

class PostListRecyclerAdapter extends BaseRecyclerAdapter<Object> {

    public PostListRecyclerAdapter(Context context) {
        super(context);
    }

    @Override
    protected PostCardView getCardView(Context context, int viewType) {
        return new PostCardView(context);
    }

    @Override
    protected void onBindView(int position, BaseCardView cardView, Object postModel) {
    }
}
