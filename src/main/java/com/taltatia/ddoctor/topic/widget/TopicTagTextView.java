/*
 * A tag chip that shows a TopicTagModel's title and styles it blue when selected and grey
 * otherwise. A tap flips the model's selected flag and posts a TopicTagSelectEvent with the same
 * model. The chip does not redraw on the tap itself; its colours change only when setTagModel is
 * called again.
 */
package com.taltatia.ddoctor.topic.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.topic.event.TopicTagSelectEvent;
import com.taltatia.ddoctor.topic.model.TopicTagModel;

import org.greenrobot.eventbus.EventBus;

public class TopicTagTextView extends FrameLayout {

    private BaseTextView baseTextView;

    public TopicTagModel topicTagModel;

    public TopicTagTextView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cardview_topic_tag, this);
        baseTextView = (BaseTextView) findViewById(R.id.textview);

        baseTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before a model is set are ignored. Because the flag is flipped in place on
                // the shared model, every holder of that object sees the change.
                if (topicTagModel != null){
                    topicTagModel.selected = !topicTagModel.selected;
                    EventBus.getDefault().post(new TopicTagSelectEvent(topicTagModel));
                }
            }
        });
    }

    public void setTagModel(TopicTagModel topicTagModel) {
        this.topicTagModel = topicTagModel;
        notifyChange();
    }

    /**
     * With a null model nothing is updated, so the chip keeps its previous text and style.
     */
    private void notifyChange() {
        if (topicTagModel != null) {
            baseTextView.setText(topicTagModel.title);
            if (topicTagModel.selected) {
                baseTextView.setTextColor(getResources().getColor(R.color.master_text_color_link));
                baseTextView.setBackgroundResource(R.drawable.master_btn_blue_line_circle);
            } else {
                baseTextView.setTextColor(getResources().getColor(R.color.master_text_color_2));
                baseTextView.setBackgroundResource(R.drawable.master_btn_grey_line_circle);
            }
        }
    }
}
