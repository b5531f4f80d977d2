/*
 * Adapts a list of a user's questions to rows that reuse the simple question layout. Each row
 * shows the question text, plus an info line with how long ago it was asked and an answer summary.
 * The summary comes from answers(), which QuestionHistoryMeAdapter overrides to mark unanswered
 * questions as waiting.
 */
package com.taltatia.ddoctor.question.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.HistoryQuestion;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

/**
 * A user's questions: each one's text, when it was asked and how many answers it has.
 */
public class QuestionHistoryAdapter extends BaseAdapter {
    /**
     * Protected so subclasses can load strings in their own answers().
     */
    protected final Context mContext;
    private final ArrayList<HistoryQuestion.Question> mQuestions;

    public QuestionHistoryAdapter(Context context, ArrayList<HistoryQuestion.Question> questions) {
        mContext = context;
        mQuestions = questions;
    }

    @Override
    public int getCount() {
        return mQuestions.size();
    }

    @Override
    public Object getItem(int position) {
        return mQuestions.get(position);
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
        HistoryQuestion.Question question = mQuestions.get(position);
        // The shared layout's title line is not used for a user's own questions.
        convertView.findViewById(R.id.item_title).setVisibility(View.GONE);
        ((TextView) convertView.findViewById(R.id.item_content)).setText(question.content);
        ((TextView) convertView.findViewById(R.id.item_info)).setText(Utils.timeSinceNow(mContext, question.create_time)
                + "  " + answers(question));
        return convertView;
    }

    /**
     * Hook for the answer part of the info line. The base version formats reply_num into
     * question_answer_count whatever its value, zero included.
     */
    protected String answers(HistoryQuestion.Question question) {
        return mContext.getString(R.string.question_answer_count, question.reply_num);
    }
}
