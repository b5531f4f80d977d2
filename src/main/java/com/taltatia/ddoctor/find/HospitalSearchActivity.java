/*
 * Lets the user search hospitals by a typed tag and list the results. onCreate wires the search
 * button, the text field and an adapter that is given the caller's location from the intent
 * extras. A click validates the text, shows a progress indicator, clears the old results and posts
 * the search. The response and error callbacks hide the progress indicator and either fill the
 * list or show an empty-result toast.
 */
package com.taltatia.ddoctor.find;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HospitalSearchActivity extends BaseActivity implements
        Response.Listener<HospitalListDoc>, Response.ErrorListener,
        View.OnClickListener {

    private HospitalListAdapter mListAdapter;
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospital_search);

        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.search);

        findViewById(R.id.btn_search).setOnClickListener(this);
        mEditText = (EditText) findViewById(R.id.edit_search);
        ListView listView = (ListView) findViewById(R.id.list_view);
        Intent it = getIntent();
        mListAdapter = new HospitalListAdapter(this,listView, 301);
        // Missing lat or lng extras fall back to 0.
        mListAdapter.setLocation(it.getDoubleExtra("lat", 0), it.getDoubleExtra("lng", 0));
        listView.setAdapter(mListAdapter);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();

        Utils.showToast(this, R.string.search_hospital_empty);
    }

    @Override
    public void onResponse(HospitalListDoc response) {
        hideProgress();

        if (response != null && response.data != null) {
            List<Hospital> hospitalList = response.data.hospitals;
            if (hospitalList != null && hospitalList.size() > 0) {
                // Clearing first makes a successful search replace the list instead of adding to
                // it.
                mListAdapter.clearData();
                mListAdapter.addData(hospitalList);
            } else {
                Utils.showToast(this, R.string.search_hospital_empty);
            }
        } else {
            Utils.showToast(this, R.string.search_hospital_empty);
        }
    }

    @Override
    public void onClick(View v) {
        String content = mEditText.getText().toString();
        // isEmpty catches only zero-length text, so input of spaces alone is still sent.
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(this, R.string.search_empty_tip);
        } else {
            showProgress(R.string.loading);
            // The old results are cleared before the request, so a failed or empty search leaves
            // the list blank.
            mListAdapter.clearData();
            Map<String, String> params = new HashMap<String, String>();
            params.put("tag", content);
            NetworkRequest.post("http://app.petclinic.example/hospital/v1/search", params,
                    HospitalListDoc.class, this, this);
        }
    }
}
