/*
 * Shows a post's related questions in a list built in code, fetching them from the server whenever
 * a post id is set or refresh is called. The view registers itself as the Volley success and error
 * listener. onResponse receives the parsed PostRelateDoc, turns each reply's content into HTML
 * with a highlighted label, and hands the list to a ReplyListAdapter, which renders it. Tapping a
 * row opens the question detail screen for that reply's qid.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.CircleReply;
import com.taltatia.ddoctor.model.PostRelateDoc;
import com.taltatia.ddoctor.question.QuestionDetailActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostRelateView extends LinearLayout implements Response.Listener<PostRelateDoc>, Response.ErrorListener, AdapterView.OnItemClickListener {
    private long mPostId;
    private ReplyListAdapter mReplyListAdapter;

    public PostRelateView(Context context) {
        this(context, null);
    }

    public PostRelateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called by both constructors. It builds a full-size list with one-pixel dividers and no
     * scrollbar or fading edge, binds it to the reply adapter, and makes this view handle taps.
     */
    private void init(Context context) {
        setBackgroundColor(0xfff1f1f1);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mReplyListAdapter = new ReplyListAdapter(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ListView listView = new ListView(context);
        listView.setDivider(new ColorDrawable(0xffd8d8d8));
        listView.setDividerHeight(1);
        listView.setVerticalScrollBarEnabled(false);
        listView.setFooterDividersEnabled(false);
        listView.setFadingEdgeLength(0);
        listView.setAdapter(mReplyListAdapter);
        listView.setOnItemClickListener(this);
        addView(listView, p);
    }

    public void setPostId(long postId) {
        mPostId = postId;
        request();
    }

    public void refresh() {
        request();
    }

    private void request() {
        // A post id of 0 means none has been set yet, so calling refresh before setPostId sends
        // nothing.
        if (mPostId != 0) {
            Map<String, String> params = new HashMap<String, String>();
            // The request carries the user token from Config and the post id, and the response is
            // parsed into PostRelateDoc.
            params.put("DUID", Config.getUserToken(getContext()));
            params.put("pid", String.valueOf(mPostId));
            NetworkRequest.post("http://app.petclinic.example/question/v1/relate", params,
                    PostRelateDoc.class, this, this);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // ignored
    }

    @Override
    public void onResponse(PostRelateDoc response) {
        if (response != null && response.data != null) {
            List<CircleReply> replyList = response.data.question;
            // A missing or empty list leaves whatever rows were shown before. A non-empty one
            // replaces them, because addData is called with true.
            if (replyList != null && replyList.size() > 0) {
                String flagText = getResources().getString(R.string.related_question);
                // The content is edited in place. ReplyListAdapter later renders it with
                // Html.fromHtml, so the label appears in its own colour ahead of the text.
                for (CircleReply r : replyList) {
                    r.content = "<font color=#ff8400>" + flagText + "</font> "
                            + "<font color=#333333>" + r.content + "</font>";
                }
                mReplyListAdapter.addData(replyList, true);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CircleReply reply = mReplyListAdapter.getItem(position);
        Context context = getContext();
        Intent intent = new Intent(context, QuestionDetailActivity.class);
        Bundle b = new Bundle();
        // The question id is put into the bundle as an int under the key qid.
        b.putInt("qid",
                (int) reply.qid);
        intent.putExtras(b);
        context.startActivity(intent);
    }
}
