/*
 * Lists questions from the no-reply endpoint with pull-to-refresh, and opens a question's detail
 * screen when it is tapped. The activity serves as its own Volley success and error listener,
 * refresh listener and item click listener. Every load, first or refresh, fetches only the first
 * page, so at most PAGE_SIZE questions appear. Each successful response replaces the whole list.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.home.NewQuestionAdapter;
import com.taltatia.ddoctor.home.NewQuestionDoc;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.utils.NetworkRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A doctor's new questions: those nobody answered yet, newest first; one opens its detail, where the doctor answers.
 */
public class QuestionNewActivity extends BaseActivity implements Response.Listener<NewQuestionDoc>,
        Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * The limit for each request. The offset is fixed at 0, so no further pages are loaded.
     */
    private static final int PAGE_SIZE = 20;

    private SwipeRefreshLayout mRefreshLayout;
    private NewQuestionAdapter mListAdapter;
    private View mNothingView;

    public static Intent createIntent(Context context) {
        return new Intent(context, QuestionNewActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_10dp);
        setTitle(R.string.question_new_title);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        // Empty-state panel. It is shown only after a successful response whose question list is
        // empty.
        mNothingView = findViewById(R.id.panel_kongyemian);
        mListAdapter = new NewQuestionAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        // The first load does not turn on the refresh spinner; only a pull does.
        request();
    }

    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("offset", "0");
        params.put("limit", String.valueOf(PAGE_SIZE));
        // Passes this twice because the activity handles both the typed response and the error.
        NetworkRequest.post("https://app.petclinic.example/question/v1/listnoreply", params, NewQuestionDoc.class,
                this, this);
    }

    @Override
    public void onRefresh() {
        // Turned back off by whichever callback runs, success or error.
        mRefreshLayout.setRefreshing(true);
        request();
    }

    @Override
    public void onResponse(NewQuestionDoc response) {
        mRefreshLayout.setRefreshing(false);
        // A null response, data or questions list leaves the current list and empty panel as they
        // are; only the spinner stops.
        if (response != null && response.data != null && response.data.questions != null) {
            // Clearing before adding makes each response replace the list instead of appending to
            // it, so repeated refreshes don't duplicate rows.
            mListAdapter.clear();
            mListAdapter.addData(response.data.questions);
            mNothingView.setVisibility(response.data.questions.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On a network error the previously loaded rows stay visible.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Question question = mListAdapter.getItem(position);
        Intent intent = new Intent(this, QuestionDetailsActivity.class);
        // Only the question id is passed; the detail screen loads the rest itself.
        intent.putExtra(QuestionDetailsActivity.KEY_QUESTION_ID, question.qid);
        startActivity(intent);
    }
}
