/*
 * Builds a centered column in code with the app name and the version name from
 * Utils.getVersionName, placed under the common title bar.
 */
package com.taltatia.ddoctor.account;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;

/**
 * 关于狗狗医生: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // dp2px converts 40 dp to pixels for the current screen, so the top gap looks the same on
        // any density.
        layout.setPadding(0, dp2px(40), 0, 0);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextSize(20);
        layout.addView(name);
        TextView version = new TextView(this);
        version.setText("版本 " + Utils.getVersionName(this));
        layout.addView(version);
        setContentView(layout);
        setTitle("关于狗狗医生");
    }
}
