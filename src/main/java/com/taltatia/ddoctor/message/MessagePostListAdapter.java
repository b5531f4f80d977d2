/*
 * Recycler adapter for the post-message list that accepts items of any type, leaving list handling
 * to BaseRecyclerAdapter and supplying only the card view.
 */
package com.taltatia.ddoctor.message;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.message.widget.PostMessageCardView;

public class MessagePostListAdapter extends BaseRecyclerAdapter<Object> {



    public MessagePostListAdapter(Context context) {
        super(context);
    }

    /**
     * Every view type yields a new PostMessageCardView, because viewType is never consulted.
     */
    @Override
    protected BaseCardView getCardView(Context context, int viewType) {
        return new PostMessageCardView(context);
    }

    @Override
    protected void onBindView(int position, BaseCardView cardView, Object itemModel) {

    }
}
