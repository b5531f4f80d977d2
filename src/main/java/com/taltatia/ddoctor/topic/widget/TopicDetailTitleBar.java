/*
 * A title bar inflates its own layout and fades from see-through to an opaque white bar as the
 * caller passes in a fraction. setupView runs from both constructors. It caches the child views
 * and makes the back button finish the hosting activity. setTitle, setPercent and
 * setShareOnClickListener then act on those cached views.
 */
package com.taltatia.ddoctor.topic.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.BaseTextView;

public class TopicDetailTitleBar extends FrameLayout {
    private View rootView;
    private ImageView shareView;
    private ImageView backImageView;
    private View translateHeader;
    private BaseTextView titleBaseTextView;


    public TopicDetailTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public TopicDetailTitleBar(Context context) {
        super(context);
        setupView(context);
    }

    public void setTitle(CharSequence title){
        titleBaseTextView.setText(title);
    }

    public void setPercent(float percent) {
        // The fraction is meant to run from 0 to 1. For example, 0.4 gives alpha (int) 102.0 = 102
        // over pure white.
        rootView.setBackgroundColor(Color.argb((int) (255 * percent), 255, 255, 255));
        titleBaseTextView.setAlpha(percent);
        // Above 0.5 the background is mostly white, so dark icons are used. At exactly 0.5 the
        // white icons still show.
        backImageView.setImageResource(percent>0.5?R.drawable.icon_back:R.drawable.icon_back_white);
        shareView.setImageResource(percent>0.5?R.drawable.icon_share_nav:R.drawable.icon_share_nav_white);
    }

    public void setShareOnClickListener(OnClickListener onClickListener) {
        shareView.setOnClickListener(onClickListener);
    }

    private void setupView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.topic_title_bar, this);
        translateHeader = findViewById(R.id.translate_header);
        rootView = findViewById(R.id.title_bar_root);
        titleBaseTextView = (BaseTextView) findViewById(R.id.title);
        shareView = (ImageView) findViewById(R.id.share);
        backImageView = (ImageView) findViewById(R.id.title_bar_bace);
        backImageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ((BaseActivity) getContext()).finish();
            }
        });
    }


}
