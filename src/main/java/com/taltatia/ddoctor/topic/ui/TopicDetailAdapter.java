/*
 * Supplies the topic detail list rows: every row, whether header or post, is a TopicCardView, and
 * binding makes its follow view visible.
 */
package com.taltatia.ddoctor.topic.ui;

import android.content.Context;
import android.view.View;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.topic.widget.TopicCardView;

public class TopicDetailAdapter extends BaseRecyclerAdapter<Object> {

    public TopicDetailAdapter(Context context) {
        super(context);
    }

    @Override
    protected BaseCardView getCardView(Context context, int viewType) {
        return new TopicCardView(context);
    }

    /**
     * Binding does not read the item here; it only shows the follow view.
     */
    @Override
    protected void onBindView(int position, BaseCardView cardView, Object o) {
        ((TopicCardView) cardView).getFollowView().setVisibility(View.VISIBLE);
    }
}
