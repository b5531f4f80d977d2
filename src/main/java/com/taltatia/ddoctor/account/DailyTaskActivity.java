package com.taltatia.ddoctor.account;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.model.DailyTask;
import com.taltatia.ddoctor.model.DailyTaskDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 每日任务: the user's score and today's tasks with the score each one earns.
 */
public class DailyTaskActivity extends BaseActivity implements Response.Listener<DailyTaskDoc>, Response.ErrorListener {

    private TextView mScoreText;
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        int padding = dp2px(16);
        mScoreText = new TextView(this);
        mScoreText.setPadding(padding, padding, padding, padding);
        listView.addHeaderView(mScoreText, null, false);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        setContentView(listView);
        setTitle("每日任务");

        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        NetworkRequest.post("https://app.petclinic.example/task/v1/dailytask", params, DailyTaskDoc.class, this, this);
    }

    @Override
    public void onResponse(DailyTaskDoc response) {
        hideProgress();
        if (response == null || response.errNo != 0 || response.data == null) {
            Utils.showToast(this, "任务获取失败");
            return;
        }
        mScoreText.setText("我的积分：" + response.data.score);
        mAdapter.clear();
        if (response.data.dailyTask != null) {
            for (DailyTask task : response.data.dailyTask) {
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
