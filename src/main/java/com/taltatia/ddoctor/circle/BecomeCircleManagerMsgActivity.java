/*
 * On opening, sends the mid extra from its intent to the removemanagermsg endpoint once and
 * ignores whatever comes back. Its two buttons either return to MainActivity with tab index 1 or
 * simply close this screen; both methods take a View, the signature of layout android:onClick
 * handlers.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class BecomeCircleManagerMsgActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {
    public String mid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_become_circle_manager_msg);

        Intent intent = getIntent();
        mid = intent.getStringExtra("mid");
        request();
    }

    public void confirm(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity instead of stacking a new
        // one; tab_index 1 goes along for MainActivity to read.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putInt("tab_index", 1);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    public void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("mid", mid);
        NetworkRequest.post("http://app.vetservice.example/circle/v2/removemanagermsg", params, this, this);
    }

    @Override
    public void onResponse(String response) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

    }
}
