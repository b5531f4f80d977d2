/*
 * Wraps a card for RecyclerView, using the card's detached inner view, at full width and wrapped
 * height, as the item view.
 */
package com.taltatia.ddoctor.base.widget.refreshlayout;

import android.support.v7.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseCardView baseCardView;

    public BaseViewHolder(BaseCardView baseCardView) {
        super(baseCardView.getInnerViewForRecyclerView());
        this.baseCardView = baseCardView;
    }
}
