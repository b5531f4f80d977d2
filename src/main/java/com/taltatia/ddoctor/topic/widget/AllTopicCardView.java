/*
 * Renders one card of a topic list in one of two layouts, chosen by the AlltopicModel passed to
 * setInfo: a single large header for a featured topic, or a row of up to two smaller topic items.
 * initView caches every child view once, and setInfo then only fills and shows or hides them. The
 * model stored by setInfo is read again by onClick, which opens TopicDetailActivity with the
 * tapped topic's tid under the "BUNDLE_TID" extra.
 */
package com.taltatia.ddoctor.topic.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.topic.model.AlltopicModel;
import com.taltatia.ddoctor.topic.model.TopicTopModel;
import com.taltatia.ddoctor.topic.ui.TopicDetailActivity;
import com.taltatia.ddoctor.utils.Utils;

public class AllTopicCardView extends BaseCardView implements View.OnClickListener {

    private View headerView;
    private View itemLayoutView;
    private View itemView1;
    private View itemView2;

    private ImageView headerIcon;
    private BaseTextView headerJoinText, headerContext,headerTitle;


    private ImageView itemIcon1,itemIcon2;
    private BaseTextView itemJoin1,itemJoin2,itemContext1,itemContext2,itemTitle1,itemTitle2;

    /**
     * Null until setInfo receives an AlltopicModel, so onClick ignores taps made before the card
     * has data.
     */
    private AlltopicModel alltopicModel;

    public AllTopicCardView(Context context) {
        super(context);
    }


    @Override
    protected void initView() {
        headerView = findInnerViewById(R.id.alltopic_header);
        itemLayoutView = findInnerViewById(R.id.alltopic_cardview_layout);
        itemView1 = findInnerViewById(R.id.alltopic_item_1);
        itemView2 = findInnerViewById(R.id.alltopic_item_2);
        // The header and both items share this one listener, and onClick tells them apart by
        // comparing view identity.
        headerView.setOnClickListener(this);
        itemView1.setOnClickListener(this);
        itemView2.setOnClickListener(this);

        headerIcon = (ImageView) findInnerViewById(R.id.alltopic_header_icon);
        headerJoinText = (BaseTextView) findInnerViewById(R.id.alltopic_header_join_text);
        headerContext = (BaseTextView) findInnerViewById(R.id.alltopic_header_content);
        headerTitle = (BaseTextView) findInnerViewById(R.id.alltopic_header_title);


        // Both item views reuse the same child ids, so each lookup is scoped to its own item view
        // rather than the whole card.
        itemIcon1 = (ImageView) itemView1.findViewById(R.id.alltopic_item_icon);
        itemIcon2 = (ImageView) itemView2.findViewById(R.id.alltopic_item_icon);
        itemJoin1 = (BaseTextView) itemView1.findViewById(R.id.alltopic_item_join);
        itemJoin2 = (BaseTextView) itemView2.findViewById(R.id.alltopic_item_join);
        itemContext1 = (BaseTextView) itemView1.findViewById(R.id.alltopic_item_content);
        itemContext2 = (BaseTextView) itemView2.findViewById(R.id.alltopic_item_content);
        itemTitle1 = (BaseTextView) itemView1.findViewById(R.id.alltopic_item_title);
        itemTitle2 = (BaseTextView) itemView2.findViewById(R.id.alltopic_item_title);

    }

    @Override
    public void setInfo(Object model) {
        // Any other model type is ignored, leaving both the views and the stored model unchanged.
        if(model instanceof AlltopicModel){
            alltopicModel = (AlltopicModel)model;
            // A non-null topicModel selects header mode; otherwise the card falls back to the list
            // of up to two items.
            if (alltopicModel.topicModel == null){
                itemLayoutView.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.GONE);
                // Each item gets 5dp on its inner side only, giving a 10dp gap between the two
                // items and none at the outer edges.
                itemView1.setPadding(0,0, DeviceUtils.dip2px(5.0F),0);
                itemView2.setPadding(DeviceUtils.dip2px(5.0F),0,0,0);
                // With three or more entries only indexes 0 and 1 are shown.
                if (alltopicModel.topicModellist!= null && alltopicModel.topicModellist.size() > 1){
                   TopicTopModel itemData1 = alltopicModel.topicModellist.get(0);
                   TopicTopModel itemData2 = alltopicModel.topicModellist.get(1);
                   itemView1.setVisibility(View.VISIBLE);
                   itemView2.setVisibility(View.VISIBLE);
                   PDGlide.loadNetImage(itemIcon1, itemData1.pic_url);
                   PDGlide.loadNetImage(itemIcon2, itemData2.pic_url);
                    // Shows the participant count formatted by Utils.getNumString, followed by a
                    // fixed suffix.
                    itemJoin1.setText(Utils.getNumString(itemData1.participate_num) + "参与");
                    itemJoin2.setText(Utils.getNumString(itemData2.participate_num) + "参与");
                   itemContext1.setText(itemData1.sub_title);
                   itemContext2.setText(itemData2.sub_title);
                   // A title of "Cats" is shown as "#Cats#".
                   itemTitle1.setText("#" + itemData1.title + "#");
                   itemTitle2.setText("#" + itemData2.title + "#");

                }else if (alltopicModel.topicModellist!= null && !alltopicModel.topicModellist.isEmpty()){
                    itemView1.setVisibility(View.VISIBLE);
                    itemView2.setVisibility(View.INVISIBLE);
                    TopicTopModel itemData1 = alltopicModel.topicModellist.get(0);
                    PDGlide.loadNetImage(itemIcon1, itemData1.pic_url);
                    itemJoin1.setText(Utils.getNumString(itemData1.participate_num) + "参与");
                    itemContext1.setText(itemData1.sub_title);
                    itemTitle1.setText("#" + itemData1.title + "#");
                }
            }else {
                // Header mode hides the whole item row.
                headerView.setVisibility(View.VISIBLE);
                itemLayoutView.setVisibility(View.GONE);
                PDGlide.loadNetImage(headerIcon, alltopicModel.topicModel.pic_url);
                headerJoinText.setText(Utils.getNumString(alltopicModel.topicModel.participate_num) + "参与");
                headerContext.setText(alltopicModel.topicModel.sub_title);
                headerTitle.setText("#" + alltopicModel.topicModel.title + "#");
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.cardview_alltopic_layout;
    }

    @Override
    public void onClick(View v) {
        // Drops rapid repeat taps and taps that arrive before any model is set.
        if (BaseUtils.isFastClick() || alltopicModel == null) {
            return;
        }
        Intent intent = new Intent(mContext, TopicDetailActivity.class);
        if (v==headerView){
            intent.putExtra("BUNDLE_TID",alltopicModel.topicModel.tid);
        } else if (v==itemView1){
            // Item 1 opens the entry at index 0 and item 2 the entry at index 1, matching the
            // order setInfo used to fill them.
            intent.putExtra("BUNDLE_TID",alltopicModel.topicModellist.get(0).tid);
        } else if (v==itemView2){
            intent.putExtra("BUNDLE_TID",alltopicModel.topicModellist.get(1).tid);
        }
        mContext.startActivity(intent);
    }
}
