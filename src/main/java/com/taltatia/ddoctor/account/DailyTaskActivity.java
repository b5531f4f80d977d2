/*
 * Lists the user's daily tasks and coin balance, fetched again on every resume and shown in a list
 * with a header. onResponse writes the balance into the header and saves it to the stored user
 * info when it has changed. It then rebuilds the task list and the adapter's text rows together. A
 * tap on the sign-in task opens the sign-in screen, and the header's market label opens the
 * market.
 */
package com.taltatia.ddoctor.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.model.DailyTask;
import com.taltatia.ddoctor.model.DailyTaskDoc;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每日任务: the user's coins and today's tasks with the coins each one earns; the sign-in task opens the
 * sign-in calendar, the header the market. The coins shown are kept in the saved user info, which the
 * market spends from.
 */
public class DailyTaskActivity extends BaseActivity implements Response.Listener<DailyTaskDoc>, Response.ErrorListener {

    private static final String TASK_SIGNIN = "signin";

    private TextView mScoreText;
    private ArrayAdapter<String> mAdapter;
    /**
     * Kept in the same order as the adapter's rows, so a row position maps back to its task.
     */
    private final List<DailyTask> mTasks = new ArrayList<DailyTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        int padding = dp2px(16);
        LinearLayout header = new LinearLayout(this);
        mScoreText = new TextView(this);
        mScoreText.setPadding(padding, padding, padding, padding);
        header.addView(mScoreText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // the coins are spent in the market
        TextView market = new TextView(this);
        market.setPadding(padding, padding, padding, padding);
        market.setText("金币商城");
        market.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DailyTaskActivity.this, MarketActivity.class));
            }
        });
        header.addView(market);
        // The header is not selectable but still takes position 0, which is why item clicks
        // subtract one.
        listView.addHeaderView(header, null, false);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the first task because the header is row 0. Tapping any task other
                // than sign-in does nothing.
                DailyTask task = mTasks.get(position - 1);
                if (TASK_SIGNIN.equals(task.key)) {
                    startActivity(new Intent(DailyTaskActivity.this, SigninActivity.class));
                }
            }
        });
        setContentView(listView);
        setTitle("每日任务");
    }

    @Override
    protected void onResume() {
        // Fetching in onResume refreshes the coins and task states after the user returns from
        // sign-in or the market.
        super.onResume();
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        NetworkRequest.post("https://app.petclinic.example/task/v1/dailytask", params, DailyTaskDoc.class, this, this);
    }

    @Override
    public void onResponse(DailyTaskDoc response) {
        hideProgress();
        // A null reply, a nonzero errNo or missing data shows the failure toast and keeps the
        // earlier rows.
        if (response == null || response.errNo != 0 || response.data == null) {
            Utils.showToast(this, "任务获取失败");
            return;
        }
        mScoreText.setText("我的金币：" + response.data.score);
        UserInfo userInfo = Config.getUserInfo(this);
        // The saved user info is rewritten only when the balance differs: for example, 120 stored
        // and 150 fetched saves 150. With no saved user, nothing is written.
        if (userInfo != null && userInfo.score != response.data.score) {
            userInfo.score = response.data.score;
            Config.saveUserInfo(this, new Gson().toJson(userInfo));
        }
        // Both lists are cleared together to keep the row-to-task mapping, and a null task list
        // leaves them empty.
        mTasks.clear();
        mAdapter.clear();
        if (response.data.dailyTask != null) {
            for (DailyTask task : response.data.dailyTask) {
                mTasks.add(task);
                // Each row shows the task name, the coins it earns such as +5, and its state,
                // where finish above 0 counts as done.
                mAdapter.add(task.name + "    +" + task.score + "    " + (task.finish > 0 ? "已完成" : "未完成"));
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, "任务获取失败");
    }
}
