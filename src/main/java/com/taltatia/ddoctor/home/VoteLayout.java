/*
 * Draws a horizontal two-segment bar, blue on the left and red on the right, each segment a
 * TextView showing its count. setVote turns the two counts into layout weights so each side's
 * width follows its share of the votes, and the QuestionModel overload just feeds it that model's
 * fields.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.model.QuestionModel;

/**
 * 话题投票条：蓝方、红方按票数比例分占一条，各自显示票数
 */
public class VoteLayout extends LinearLayout {

    private static final int COLOR_BLUE = 0xff4a90e2;
    private static final int COLOR_RED = 0xffff5a5f;

    private final TextView mBlueView;
    private final TextView mRedView;

    public VoteLayout(Context context) {
        this(context, null);
    }

    public VoteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mBlueView = createBar(context, COLOR_BLUE, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        mRedView = createBar(context, COLOR_RED, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Both bars start with weight 1, so before any setVote call the row is split evenly.
        addView(mBlueView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(mRedView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    private TextView createBar(Context context, int color, int gravity) {
        TextView bar = new TextView(context);
        bar.setBackgroundColor(color);
        bar.setTextColor(0xffffffff);
        bar.setTextSize(12f);
        bar.setGravity(gravity);
        // 8dp converted to pixels and truncated to int, e.g. 16 px at density 2.
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        bar.setPadding(padding, 0, padding, 0);
        bar.setSingleLine(true);
        return bar;
    }

    public void setVote(int blueCount, int redCount, long topicId) {
        mBlueView.setText(String.valueOf(blueCount));
        mRedView.setText(String.valueOf(redCount));
        // 都没有票时各占一半
        float blueWeight = blueCount + redCount == 0 ? 1 : blueCount;
        float redWeight = blueCount + redCount == 0 ? 1 : redCount;
        ((LayoutParams) mBlueView.getLayoutParams()).weight = blueWeight;
        ((LayoutParams) mRedView.getLayoutParams()).weight = redWeight;
        // A side with no votes while the other has some gets weight 0 and is hidden, so the other
        // bar fills the row and no empty colored strip remains.
        mBlueView.setVisibility(blueWeight > 0 ? VISIBLE : GONE);
        mRedView.setVisibility(redWeight > 0 ? VISIBLE : GONE);
        // The weights were changed on the existing LayoutParams in place, which does not by itself
        // trigger a new layout pass.
        requestLayout();
    }

    // 首页问答流里的话题：rate 是蓝方票数，isread 是红方票数
    public void setVote(QuestionModel question) {
        setVote(question.rate, question.isread, question.tid);
    }
}
