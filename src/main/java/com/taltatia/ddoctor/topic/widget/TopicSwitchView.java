/*
 * A header bar with "hot" and "new" tabs and an action button. setSwitch stores the tag model and
 * marks the selected tab by showing its underline and using the primary text colour. Clicks do
 * nothing until setSwitch has supplied a tag model. A tab tap reapplies the switch and notifies
 * the listener. The button opens SubmitShowPicActivity for the current tag.
 */
package com.taltatia.ddoctor.topic.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.topic.model.TopicTagModel;
import com.taltatia.ddoctor.topic.ui.SubmitShowPicActivity;

public class TopicSwitchView extends FrameLayout implements View.OnClickListener{
    private BaseTextView hotLabelView;
    private View hotLineView;
    private BaseTextView newLabelView;
    private View newLineView;
    private View btnView;
    private TopicTagModel topicTagModel;
    private ITopicSwitchViewListener iTopicSwitchViewListener;

    public TopicSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView(context);
    }

    public TopicSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }
    public TopicSwitchView(Context context){
        super(context);
        setupView(context);
    }

    private void setupView(Context context){
        // Inflates into this FrameLayout, so the found views are its children.
        LayoutInflater.from(context).inflate(R.layout.cardview_topic_header_switch, this);
        hotLabelView = findViewById(R.id.header_switch_label_hot);
        hotLabelView.setOnClickListener(this);
        hotLineView = findViewById(R.id.header_switch_line_hot);
        newLabelView = findViewById(R.id.header_switch_label_new);
        newLabelView.setOnClickListener(this);
        newLineView = findViewById(R.id.header_switch_line_new);
        btnView = findViewById(R.id.header_btn);
        btnView.setOnClickListener(this);
        // Makes the whole bar clickable so it consumes taps on its background; onClick returns
        // early when the view is the bar itself.
        setOnClickListener(this);
    }

    /**
     * 切换最热/最新的选中状态
     * @param hot
     */
    public void setSwitch(boolean hot,TopicTagModel topicTagModel){
        this.topicTagModel = topicTagModel;
        // INVISIBLE rather than GONE keeps the underline's space, so the labels do not shift when
        // the selection changes.
        hotLineView.setVisibility(hot?VISIBLE:INVISIBLE);
        newLineView.setVisibility(hot?INVISIBLE:VISIBLE);
        hotLabelView.setTextColor(hot?getResources().getColor(R.color.master_text_color_1):getResources().getColor(R.color.master_text_color_2));
        newLabelView.setTextColor(hot?getResources().getColor(R.color.master_text_color_2):getResources().getColor(R.color.master_text_color_1));
    }
    public void setITopicSwitchViewListener (ITopicSwitchViewListener iTopicSwitchViewListener){
        this.iTopicSwitchViewListener = iTopicSwitchViewListener;
    }

    @Override
    public void onClick(View v) {
        if (BaseUtils.isFastClick()) {
            return;
        }
        if (v == this){
            return;
        }
        // Every action needs the tag model, so taps before the first setSwitch call are ignored.
        if (topicTagModel == null){
            return;
        }
        // The tab redraws itself before the listener is told, so the visual state already matches
        // when the listener runs.
        if (v == hotLabelView){
            setSwitch(true,topicTagModel);
            if (iTopicSwitchViewListener != null){
                iTopicSwitchViewListener.onHotClicked();
            }

        }else if (v == newLabelView){
            setSwitch(false,topicTagModel);
            if (iTopicSwitchViewListener != null){
                iTopicSwitchViewListener.onNewClicked();
            }
        }else if (v == btnView){
            Intent intent = new Intent(getContext(), SubmitShowPicActivity.class);
            intent.putExtra("BUNDLE_SHOW_TAG",false);
            // The model goes into the Intent as an extra, which requires TopicTagModel to be
            // Serializable or Parcelable.
            intent.putExtra("BUNDLE_TOPIC_TAG_MODEL",topicTagModel);
            getContext().startActivity(intent);
        }


    }

    public interface ITopicSwitchViewListener {
        void onHotClicked ();
        void onNewClicked ();
    }
}
