/*
 * Shows four text tabs that choose which list of posts to display. A tap on a tab is turned into a
 * PostTypeUpdateEvent code posted on the default EventBus. The host then passes the chosen code
 * back through setSwitch, which highlights the matching tab. The public isLoading flag gates both
 * directions: while it is true, taps post nothing and setSwitch leaves the colours unchanged.
 */
package com.taltatia.ddoctor.post.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.event.PostTypeUpdateEvent;
import com.taltatia.ddoctor.login.LoginActivity;

import org.greenrobot.eventbus.EventBus;

public class PostTypeSwichView extends FrameLayout implements View.OnClickListener {

    private BaseTextView JingTextView;
    private BaseTextView HotTextView;
    private BaseTextView NewestTextView;
    private BaseTextView MyPostTextView;

    /**
     * Only read in this class; while true, both setSwitch and onClick do nothing.
     */
    public boolean isLoading = false;

    public PostTypeSwichView(Context context) {
        super(context);
        setupView(context);
    }

    public PostTypeSwichView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public PostTypeSwichView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    /**
     * All three constructors run this, so the layout is always inflated straight into this
     * FrameLayout. The four tabs then share this view as their click listener, and onClick tells
     * them apart by identity.
     */
    private void setupView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.cardview_post_type_switch, this);
        JingTextView = (BaseTextView) findViewById(R.id.post_jing_text);
        HotTextView = (BaseTextView) findViewById(R.id.post_hot_text);
        NewestTextView = (BaseTextView) findViewById(R.id.post_newest_text);
        MyPostTextView = (BaseTextView) findViewById(R.id.my_post_text);

        JingTextView.setOnClickListener(this);
        HotTextView.setOnClickListener(this);
        NewestTextView.setOnClickListener(this);
        MyPostTextView.setOnClickListener(this);
    }

    // type: 2 = featured, 1 = hot, 0 = newest, -1 = my posts
    public void setSwitch(int type) {

        if (!isLoading) {
            // When type is one of the four codes, exactly one tab gets the first colour; any other
            // value, e.g. 5, leaves every tab in the third colour.
            JingTextView.setTextColor((type == 2) ? getResources().getColor(R.color.master_text_color_1) : getResources().getColor(R.color.master_text_color_3));
            HotTextView.setTextColor((type == 1) ? getResources().getColor(R.color.master_text_color_1) : getResources().getColor(R.color.master_text_color_3));
            NewestTextView.setTextColor((type == 0) ? getResources().getColor(R.color.master_text_color_1) : getResources().getColor(R.color.master_text_color_3));
            MyPostTextView.setTextColor((type == -1) ? getResources().getColor(R.color.master_text_color_1) : getResources().getColor(R.color.master_text_color_3));
        }

    }

    @Override
    public void onClick(View view) {
        // Each tab maps to the same code that setSwitch uses to highlight it, so the event value
        // and the highlight stay in agreement.
        if (!isLoading) {
            if (view == JingTextView) {
                EventBus.getDefault().post(new PostTypeUpdateEvent(2));
            } else if (view == HotTextView) {
                EventBus.getDefault().post(new PostTypeUpdateEvent(1));
            } else if (view == NewestTextView) {
                EventBus.getDefault().post(new PostTypeUpdateEvent(0));
            } else if (view == MyPostTextView) {
                // Without a login no -1 event is posted for this tap; the user is sent to
                // LoginActivity instead.
                if (!Config.isLogin(getContext())) {
                    getContext().startActivity(new Intent(getContext(), LoginActivity.class));
                } else
                    EventBus.getDefault().post(new PostTypeUpdateEvent(-1));
            }
        }

    }
}
