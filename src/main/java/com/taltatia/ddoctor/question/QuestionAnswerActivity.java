/*
 * Shows the questions the logged-in doctor answered by placing an AnswerFragment in the history
 * container layout, under the answer title.
 */
package com.taltatia.ddoctor.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;

/**
 * A doctor's "my questions": the questions the logged-in doctor answered (AnswerFragment).
 */
public class QuestionAnswerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_history);
        setTitle(R.string.question_answer_me_title);
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = Fragment.instantiate(this, AnswerFragment.class.getName());
            getSupportFragmentManager().beginTransaction().add(R.id.question_history_container, fragment).commit();
        }
    }
}
