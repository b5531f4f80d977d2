/*
 * Adapts a question's replies to rows. Each row's title line is the answerer's name, with their
 * title when one exists, and the body is a one-line summary of the reply content from text(). The
 * replies list is kept by reference, not copied. It uses the same row layout as the history list
 * and hides that layout's info line.
 */
package com.taltatia.ddoctor.question.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.QuestionDetail;
import com.taltatia.ddoctor.model.ReplyType;

import java.util.ArrayList;

/**
 * The answers of a question, one per answerer: who answered (and their title) and the answer.
 */
public class QuestionDetailAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * The caller's list, kept as given, so changes to it show up after the caller notifies the
     * adapter.
     */
    private final ArrayList<QuestionDetail.Reply> mReplies;

    public QuestionDetailAdapter(Context context, ArrayList<QuestionDetail.Reply> replies) {
        mContext = context;
        mReplies = replies;
    }

    @Override
    public int getCount() {
        return mReplies.size();
    }

    @Override
    public Object getItem(int position) {
        return mReplies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_question_simple, parent, false);
        }
        QuestionDetail.Reply reply = mReplies.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(TextUtils.isEmpty(reply.title)
                ? reply.name : reply.name + "  " + reply.title);
        ((TextView) convertView.findViewById(R.id.item_content)).setText(text(reply.content));
        // The shared row layout has an info line that this list does not use.
        convertView.findViewById(R.id.item_info).setVisibility(View.GONE);
        return convertView;
    }

    // a picture or a wiki card is named, text is shown
    private String text(QuestionDetail.Reply.ReplyItem item) {
        // A reply without content shows an empty body instead of failing.
        if (item == null) {
            return "";
        }
        // The type is compared with enum ordinals, so the order of ReplyType constants must match
        // the numbers the server sends.
        if (item.type == ReplyType.PIC.ordinal()) {
            return mContext.getString(R.string.reply_picture);
        }
        // A wiki item whose ext is null falls through and shows its plain content.
        if (item.type == ReplyType.WIKI.ordinal() && item.ext != null) {
            // Prefers the wiki card's name and uses its info only when the name is empty.
            return TextUtils.isEmpty(item.ext.name) ? item.ext.info : item.ext.name;
        }
        return item.content;
    }
}
