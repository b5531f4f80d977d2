/*
 * Backs the post detail list by creating a PostDetailCardView for every view type. onBindView here
 * does nothing with the position or the item model.
 */
package com.taltatia.ddoctor.post;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.post.widget.PostDetailCardView;

public class PostDetailAdapter extends BaseRecyclerAdapter<Object> {

    public PostDetailAdapter(Context context) {
        super(context);
    }

    @Override
    protected BaseCardView getCardView(Context context, int viewType) {
        return new PostDetailCardView(context);
    }

    @Override
    protected void onBindView(int position, BaseCardView cardView, Object itemModel) {
    }
}
