/*
 * Hosts a question-history list and chooses its fragment from the launch extras. With a "uid"
 * extra it puts the "name" extra in the title and passes the extras as arguments to
 * QuestionHistoryFragment; without one it shows QuestionHistoryMeFragment under the own-history
 * title.
 */
package com.taltatia.ddoctor.question;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;

public class QuestionHistoryActivity extends BaseActivity {

    private int uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_history);
        Bundle bundle = getIntent().getExtras();
        Fragment fragment;
        if (bundle != null && bundle.containsKey("uid")) {
            final String name = bundle.getString("name");
            int uid = bundle.getInt("uid");
            String title = getString(R.string.question_history_title, name);
            setTitle(title);
            bundle.putInt("uid", uid);
            fragment = Fragment.instantiate(this, QuestionHistoryFragment.class.getName(), bundle);
        }else {
            uid = 0;
            setTitle(R.string.question_history_me_title);
            fragment = Fragment.instantiate(this, QuestionHistoryMeFragment.class.getName());
        }
        // After recreation the fragment manager restores the earlier fragment, so a new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.question_history_container, fragment);
            transaction.commit();
        }
    }
}
