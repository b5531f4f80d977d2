package com.taltatia.ddoctor.question.adapter;

import android.content.Context;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.HistoryQuestion;

import java.util.ArrayList;

/**
 * The logged-in user's questions: as a user's questions, those without an answer yet marked as waiting.
 */
public class QuestionHistoryMeAdapter extends QuestionHistoryAdapter {

    public QuestionHistoryMeAdapter(Context context, ArrayList<HistoryQuestion.Question> questions) {
        super(context, questions);
    }

    @Override
    protected String answers(HistoryQuestion.Question question) {
        return question.reply_num == 0 ? mContext.getString(R.string.question_wait) : super.answers(question);
    }
}
