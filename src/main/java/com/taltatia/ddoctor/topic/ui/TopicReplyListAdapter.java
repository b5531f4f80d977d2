/*
 * Creates a TopicReplyCardView for every view type and, on binding, tells each card whether it
 * sits at the final position; the bound item itself is not read.
 */
package com.taltatia.ddoctor.topic.ui;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.topic.widget.TopicReplyCardView;

public class TopicReplyListAdapter extends BaseRecyclerAdapter<Object> {

    public TopicReplyListAdapter(Context context) {
        super(context);
    }

    @Override
    protected BaseCardView getCardView(Context context, int viewType) {
        return new TopicReplyCardView(context);
    }

    /**
     * Positions start at zero, so with 5 items only position 4 gives 4 + 1 == 5 and passes true;
     * every other position passes false.
     */
    @Override
    protected void onBindView(int position, BaseCardView baseCardView, Object topicModel) {
        ((TopicReplyCardView)baseCardView).setLastLine((position + 1) == getItemCount());
    }
}
