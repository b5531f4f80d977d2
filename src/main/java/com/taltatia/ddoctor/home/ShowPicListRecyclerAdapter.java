/*
 * Adapts a list of TopicModel items into ShowPicCardView cards for the shared recycler base, which
 * asks getCardView for each new card and onBindView for each bound position.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.view.View;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.topic.model.TopicModel;

class ShowPicListRecyclerAdapter extends BaseRecyclerAdapter<TopicModel> {

    public ShowPicListRecyclerAdapter(Context context) {
        super(context);
    }

    @Override
    protected ShowPicCardView getCardView(Context context, int viewType) {
        return new ShowPicCardView(context);
    }

    @Override
    protected void onBindView(int position, BaseCardView cardView, Object ShowPicModel) {
        // The cast holds because getCardView only ever creates ShowPicCardView, whatever the view
        // type.
        ShowPicCardView specialModuleCardView = (ShowPicCardView) cardView;
        specialModuleCardView.getFollowView().setVisibility(View.VISIBLE);
    }
}
