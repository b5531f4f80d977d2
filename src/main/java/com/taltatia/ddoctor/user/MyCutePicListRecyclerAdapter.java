/*
 * Recycler adapter that creates a picture card per item and hides each card's delete control when
 * the list is not the user's own.
 */
package com.taltatia.ddoctor.user;

import android.content.Context;
import android.view.View;

import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;

class MyCutePicListRecyclerAdapter extends BaseRecyclerAdapter<Object> {
    public MyCutePicListRecyclerAdapter(Context ctx) {
        super(ctx);
    }

    public MyCutePicListRecyclerAdapter(Context ctx, boolean myself) {
        super(ctx);
        myFragment = myself;
    }

    /**
     * Defaults to true for the one-argument constructor; the two-argument constructor's assignment
     * still wins, since field initializers run before the constructor body.
     */
    private boolean myFragment = true;

    @Override
    protected MyCutePicCardView getCardView(Context ctx, int viewType) {
        return new MyCutePicCardView(ctx);
    }

    @Override
    protected void onBindView(int position, BaseCardView baseCardView, Object ShowPicModel) {
        if (!myFragment) {
            MyCutePicCardView card = (MyCutePicCardView) baseCardView;
            card.getDelView().setVisibility(View.GONE);
        }
    }
}
