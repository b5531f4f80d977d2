/*
 * Groups a flat list of topic items into rows for a recycler list: row 0 wraps item 0 alone, and
 * each later row wraps the next one or two items in an AlltopicModel, which AllTopicCardView
 * instances display.
 */
package com.taltatia.ddoctor.topic.ui;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.topic.model.AlltopicModel;
import com.taltatia.ddoctor.topic.model.TopicTopModel;
import com.taltatia.ddoctor.topic.widget.AllTopicCardView;

class AllTopicListRecyclerAdapter extends BaseRecyclerAdapter<TopicTopModel> {

    public AllTopicListRecyclerAdapter(Context context) {
        super(context);
    }

    @Override
    protected AllTopicCardView getCardView(Context context, int viewType) {
        return new AllTopicCardView(context);
    }

    @Override
    protected void onBindView(int position, BaseCardView holder, Object mCardInfo) {
    }

    @Override
    protected Object getCardInfo(int position) {
        AlltopicModel alltopicModel = new AlltopicModel();
        // Row 0 holds only the first item, so row p from 1 on takes items 2p-1 and 2p; for
        // example, row 2 takes items 3 and 4.
        if (position == 0) {
            alltopicModel.topicModel = getItem(0);
        } else {
            int left = position * 2 - 1;
            int right = position * 2;
            alltopicModel.topicModellist.add(getItem(left));
            // The second slot is filled only when it exists; with 4 items, row 2 gets item 3
            // alone.
            if (right < mDataList.size()) {
                alltopicModel.topicModellist.add(getItem(right));
            }
        }
        return alltopicModel;
    }

    @Override
    public int getItemCount() {
        // One row for item 0 plus one per pair of the rest, rounding up: 4 items give 4/2+1 = 3
        // rows and 5 items also give 3, while an empty list gives no rows.
        return ((mDataList.size() == 0) ? 0 : mDataList.size() / 2 + 1);
    }
}
