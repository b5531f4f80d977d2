/*
 * Lets the user edit one field of a doctor's profile and hands the value back to the calling
 * screen. onCreate reads the title, hint, mode and request code from the launching intent. It then
 * builds either a free-text editor or, in mode 1, a single-choice list of tags whose subType is 6.
 * Save validates the input, then either returns it at once through returnContent or, unless
 * mStatus is -1, posts it with requestUpdate and returns it only after the server answers errNo 0.
 * mContent and itemsid carry the chosen value between these steps.
 */
package com.taltatia.ddoctor.find;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.member.TagItem;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends BaseActivity {
    /**
     * Extra key for the mode on input; returnContent reuses it as the key for the chosen item id
     * in mode 1.
     */
    public static final String TYPE = "itemsid";
    public static final String KEY_TITLE = "title";
    public static final String KEY_HINT = "hint";
    public static final String KEY_CONTENT = "content";

    public static final int RESULT_CODE_INFO = 111;
    private int mType = -1;
    /**
     * Bundle.getInt yields 0 when the key is absent, so a missing value selects the server update
     * path rather than the local return.
     */
    private int mStatus = -2;
    private int requestCode;
    private String mHint;
    private String mContent;
    private String itemsid;
    private EditText mEditText;
    private TextView mHintText;
    private boolean isIllegal;
    private LinearLayout layout;
    private ArrayList<TagItem> professional;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        layout = (LinearLayout) findViewById(R.id.edit_info_layout);
        // getExtras returns null when the intent has no extras, so the launcher must always supply
        // this bundle.
        Bundle extras = getIntent().getExtras();
        String title = extras.getString(KEY_TITLE);
        mHint = extras.getString(KEY_HINT);
        mType = extras.getInt(TYPE);
        mStatus = extras.getInt("mStatus");
        requestCode = extras.getInt("requestCode");
        String content = extras.getString(KEY_CONTENT);
        mEditText = (EditText) findViewById(R.id.info_edit_text);
        mHintText = (TextView) findViewById(R.id.text_hint);

        titleView.setTitle(title);
        titleView.setRightViewText(R.string.save);
        titleView.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In free-text mode mContent is read from the EditText at click time. Empty text
                // shows the hint as a toast, and for the name request code 13 or more UTF-16 chars
                // are rejected. In mode 1 mContent is set only by tapping a row, so saving before
                // any tap shows the hint.
                if (mType != 1) {
                    mContent = mEditText.getText().toString();
                    if (TextUtils.isEmpty(mContent)) {
                        Utils.showToast(EditInfoActivity.this, mHint);
                        return;
                    } else if (requestCode == DoctorInfoActivity.REQUEST_CODE_NAME
                            && mContent.length() > 12) {
                        Utils.showToast(EditInfoActivity.this, "名字最多输入12个字符");
                        return;
                    }
                } else if (TextUtils.isEmpty(mContent)) {
                    Utils.showToast(EditInfoActivity.this, mHint);
                    return;
                }
                // -1 returns the value without contacting the server; any other status posts it
                // first.
                if (mStatus == -1) {
                    returnContent();
                } else {
                    requestUpdate(requestCode);
                }
            }
        });
        if (mType == 1) {// 设置个人属性
            layout.removeAllViews();
            // This local list shadows the field and is captured by the row listeners, so its
            // indexes line up with the row views in list.
            List<TagItem> professional = new ArrayList<TagItem>();
            List<TagItem> tagList = Config.getItemTags(this);
            if (tagList != null && tagList.size() > 0) {
                for (TagItem item : tagList) {
                    if (item.subType == 6) {// 专业领域
                        professional.add(item);
                    }
                }
            }
            LinearLayout.LayoutParams lplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(45));
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(5));
            if (professional.size() > 0) {
                // Keeps every row view in insertion order so one click can update all selection
                // icons.
                final List<View> list = new ArrayList<View>();
                for (int i = 0; i < professional.size(); i++) {
                    View tvLayout = getLayoutInflater().inflate(R.layout.professional_text, null);
                    list.add(tvLayout);
                    TextView tv = (TextView) tvLayout.findViewById(R.id.pro_text);
                    View line = tvLayout.findViewById(R.id.line);
                    View white = new View(this);
                    tv.setText(professional.get(i).name);
                    white.setBackgroundColor(getResources().getColor(R.color.white));
                    // The tag name is stored on the row so the shared listener knows which row was
                    // clicked.
                    tvLayout.setTag(R.id.doctor_type, professional.get(i).name);
                    tvLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Matching is by name, so two tags with the same name would both show
                            // as selected. itemsid ends up as the id of the last matching tag.
                            String name = (String) v.getTag(R.id.doctor_type);
                            mContent = name;
                            for (int i = 0; i < list.size(); i++) {
                                if (professional.get(i).name.equals(name)) {
                                    itemsid = professional.get(i).itemId;
                                    list.get(i).findViewById(R.id.icon_selected).setVisibility(View.VISIBLE);
                                } else {
                                    list.get(i).findViewById(R.id.icon_selected).setVisibility(View.INVISIBLE);
                                }
                            }
                        }
                    });
                    // The first row gets a spacer above it, and the last row gets a spacer below
                    // with its divider hidden. With three tags the order is spacer, row, row, row,
                    // spacer. With a single tag only this branch runs, so it gets the top spacer
                    // and keeps its divider.
                    if (i == 0) {
                        layout.addView(white, wlp);
                        layout.addView(tvLayout, lplay);
                    } else if (i == professional.size() - 1) {
                        layout.addView(tvLayout, lplay);
                        layout.addView(white, wlp);
                        line.setVisibility(View.INVISIBLE);
                    } else {
                        layout.addView(tvLayout, lplay);
                    }
                }
            }

        } else {
            if (!TextUtils.isEmpty(content)) {
                mEditText.setText(content);
            }
            mHintText.setText(mHint);
        }

    }

    /**
     * 修改信息post请求
     */
    private void returnContent() {
        Intent intent = new Intent();
        if (mType == 1) {
            intent.putExtra(TYPE, itemsid);
        }
        intent.putExtra(KEY_CONTENT, mContent);
        // The result must be set before finish for the caller's onActivityResult to receive it.
        setResult(RESULT_CODE_INFO, intent);
        finish();
    }

    /**
     * Maps the request code to the field name the server expects; an unmatched code leaves the
     * placeholder "key". The post is asynchronous and the return value does not reflect its
     * outcome.
     */
    public boolean requestUpdate(int requestCode) {
        String key = "key";
        switch (requestCode) {
            case DoctorInfoActivity.REQUEST_CODE_NAME:
                key = "rname";
                break;
            case DoctorInfoActivity.REQUEST_CODE_HOSPITAL:
                key = "location";
                break;
            case DoctorInfoActivity.REQUEST_CODE_TITLE:
                key = "position";
                break;
            case DoctorInfoActivity.REQUEST_CODE_INFO:
                key = "introduction";
                break;
            case DoctorInfoActivity.REQUEST_CODE_YEARS:
                key = "workyears";
                break;
        }
        Map<String, String> params = new HashMap<String, String>();
        // eid comes from a static field on DoctorInfoActivity, so that screen must have set it
        // first.
        params.put("eid", String.valueOf(DoctorInfoActivity.mExpertId));
        params.put("DUID", Config.getUserToken(this));
        params.put("type", key);
        params.put("infodata", mContent);
        NetworkRequest.post("https://app.example/expert/v1/expertupdate", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject js = new JSONObject(response);
                    // errNo 0 is success; any other value shows errstr and keeps the screen open
                    // for another try.
                    if (js.getInt("errNo") != 0) {
                        Utils.showToast(EditInfoActivity.this, js.getString("errstr"));
                        isIllegal = false;
                    } else {
                        isIllegal = true;
                        returnContent();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON or lacks errNo is only logged, leaving the screen
                    // open with no message.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures show a generic toast and also leave the screen open.
                Utils.showToast(EditInfoActivity.this, "数据更新失败");
            }
        });
        return false;
    }

}
