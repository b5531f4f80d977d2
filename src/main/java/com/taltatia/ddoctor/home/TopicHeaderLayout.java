/*
 * Builds a vertical topic header from an inflated layout. Both constructors run init, which caches
 * the web view and the vote strip. setData then fills in the update time, the number of people who
 * joined, and both side texts. It also loads the page and passes the counts to the vote strip.
 * setData must come after construction, because it relies on the views that init cached.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;

public class TopicHeaderLayout extends LinearLayout {

    private WebView mWebView;
    private VoteLayout mVoteLayout;

    public TopicHeaderLayout(Context context) {
        super(context);
        init(context);
    }

    public TopicHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's children directly to this view, so
        // later findViewById calls on this can find them.
        View root = inflater.inflate(R.layout.topic_header_layout, this);
        mWebView = (WebView) root.findViewById(R.id.web_view_topic);

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        mVoteLayout = (VoteLayout) root.findViewById(R.id.vote_strip_layout);
    }

    public void setData(String url, long updateTime,
                        int blueCount, int redCount, long topicId, String blueText,String redText) {
        TextView timeTextView = (TextView) findViewById(R.id.update_time);
        timeTextView.setText(Utils.timeSinceNow(getContext(), updateTime));

        TextView answerCountView = (TextView) findViewById(R.id.answer_count);
        // The joined count is the sum of both sides; for example, 12 blue and 30 red shows 42.
        answerCountView.setText(getResources().getString(R.string.joined_people, blueCount + redCount));

        TextView leftTextView = (TextView) findViewById(R.id.blue_content);
        leftTextView.setText(blueText);


        TextView rightTextView = (TextView) findViewById(R.id.red_content);
        rightTextView.setText(redText);

        mWebView.loadUrl(url);

        mVoteLayout.setVote(blueCount, redCount, topicId);
    }
}
