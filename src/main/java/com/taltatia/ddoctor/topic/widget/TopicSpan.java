/*
 * A clickable text span that opens TopicDetailActivity for its stored topic id and is drawn in the
 * link colour without an underline.
 */
package com.taltatia.ddoctor.topic.widget;

import android.content.Intent;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.topic.ui.TopicDetailActivity;

public class TopicSpan extends ClickableSpan {

    /**
     * Resolved once, when the class is loaded, through the application instance, so
     * DogDoctor.instance() must be ready before any TopicSpan is used.
     */
    private static final int BLUE_COLOR = DogDoctor.instance().getResources().getColor(R.color.master_text_color_link);
    private String tid;

    public TopicSpan(String tid){
       this.tid = tid;
    }

    @Override
    public void onClick(View widget) {
        if (BaseUtils.isFastClick()) {
            return;
        }
        // A null or empty tid makes the tap do nothing instead of opening a detail screen with no
        // topic.
        if (TextUtils.isEmpty(tid)){
            return;
        }
        Intent intent = new Intent(widget.getContext(), TopicDetailActivity.class);
        intent.putExtra("BUNDLE_TID",tid);
        widget.getContext().startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {

        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setColor(BLUE_COLOR);
    }
}
