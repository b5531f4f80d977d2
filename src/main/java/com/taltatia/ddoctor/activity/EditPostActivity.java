/*
 * Lets a logged-in user write a post with a title, body, optional anonymity flag and up to three
 * pictures, then submits it by POST and closes on success. Drafts pass through Config: onCreate
 * reads the saved title and body, onResume puts them into the fields once, and onPause writes the
 * fields back, or writes empty strings once isSubmit has been set by a successful response. submit
 * checks connectivity and input and reports problems in a dialog whose close button is handled by
 * onClick. This activity itself receives the post response. A login result arriving in
 * onActivityResult triggers a refresh of the stored user profile.
 */
package com.taltatia.ddoctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.PicModelSelectGridView;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.UserInfoDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the success and error listener for the post request and as the click listener for the
 * dialog's close button.
 */
public class EditPostActivity extends BaseActivity implements Response.Listener<String>,
        View.OnClickListener,Response.ErrorListener {

    private CheckBox mCheckBox;
    private EditText mEditText;

    private PicModelSelectGridView mPicModelSelectGridView;
    private String mPictureId;
    private String mContent;
    private String mTitle;
    private EditText mTitleEditText;
    /**
     * A new dialog is built on every submit call that does not post, and onClick cancels whichever
     * one was built last.
     */
    private Dialog dialog;
    private TextView mTitleCountText;
    private boolean mPicUpload;
    private int MAX_UPLOAD_IMAGE_WIDTH = 480;
    /**
     * Only onResponse sets this flag. When it is true, onPause overwrites the saved drafts with
     * empty strings instead of the current text.
     */
    private boolean isSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);
        // The saved drafts are held in these fields until onResume copies them into the views.
        mTitle = Config.getEditPostTitle(this);
        mContent = Config.getEditPostCONTENT(this);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle("宠经验");
        titleView.setRightViewText("提交");
        titleView.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeated taps are dropped, so one burst of taps sends at most one post or
                // shows at most one dialog.
                if (!Utils.isFastClick()) {
                    submit();
                }
            }
        });

        mCheckBox = (CheckBox) findViewById(R.id.checked_box);
        mCheckBox.setButtonDrawable(R.drawable.selector_radio);
        mTitleCountText = (TextView)findViewById(R.id.word_count_title);
        // The counter shows the typed length against 40; this field gets no length limit in the
        // code here.
        mTitleCountText.setText("0\\40");
        mEditText = (EditText) findViewById(R.id.edit_text);

        mPicModelSelectGridView = (PicModelSelectGridView) findViewById(R.id.submit_question_camera);
        mPicModelSelectGridView.setMaxSize(3);
        mTitleEditText = (EditText) findViewById(R.id.edit_text_title);
        SpannableString spanStr= new SpannableString("输入你要问宠友的问题（至少5个字)");//定义hint的值
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(13,true);//设置字体大小 true表示单位是sp
        // Index 10 is where the parenthesised note starts, so only that note is drawn at 13sp and
        // the rest of the hint keeps the field's own size.
        spanStr.setSpan(ass, 10, spanStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mTitleEditText.setHint(spanStr);
        mTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    int len = s.length();
                    // This runs on every change, including the setText in onResume, so a restored
                    // draft shows its real length.
                    mTitleCountText.setText(len+"\\40");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void submit() {
        if (!Config.isLogin(this)) {// 跳转到登录页面
            // When the user is not logged in, the login screen opens and nothing is sent; onPause
            // still saves the draft.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            String content = mEditText.getText().toString();
            String title = mTitleEditText.getText().toString();

            // 判断网络可用?
            dialog = new Dialog(this, R.style.cmmtdialog);
            View view = View.inflate(this, R.layout.submit_dialog_layout, null);
            view.findViewById(R.id.icon_btn_close).setOnClickListener(this);
            TextView dialogConten = (TextView) view.findViewById(R.id.dialog_content);
            // The checks run in order: network, then title, then content. Only the first failing
            // one is shown, so a title shorter than 5 characters is reported before an empty body.
            if (!Utils.isNetworkConnected(this) && !Utils.isWifiConnected(this)) {
                dialogConten.setText("网络不给力～");
                dialog.setContentView(view);
                dialog.show();
            } else if(TextUtils.isEmpty(title) || title.length()<5) {
                dialogConten.setText("抱歉！标题最少5个字哦～");
                dialog.setContentView(view);
                dialog.show();
            } else if (TextUtils.isEmpty(content)) {
                dialogConten.setText("抱歉！你没有输入内容哦～");
                dialog.setContentView(view);
                dialog.show();
            } else {
                Map<String, String> params = new HashMap<String, String>();
                params.put("DUID", Config.getUserToken(this));// 需要登录
                params.put("title", title);
                params.put("content", content);
                if (mCheckBox.isChecked()) {// 匿名
                    params.put("anonymity", "1");
                }
                // 图片列表：以逗号分隔的图片id
                StringBuilder builder = new StringBuilder();
                // Each picture id gets "@ali" appended, and the entries are joined with commas.
                // For example, ids 12 and 34 give "12@ali,34@ali". With no pictures, pids is left
                // out of the request.
                int count = mPicModelSelectGridView.getData().size();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        builder.append(mPicModelSelectGridView.getData().get(i).id).append("@ali");
                        if(i < count-1){
                            builder.append(',');
                        }
                    }
                    String result = builder.toString();
                    if(!TextUtils.isEmpty(result)) {
                        params.put("pids", result);
                    }
                }

                // The reply arrives in onResponse or onErrorResponse of this activity.
                NetworkRequest.post("http://app.vetclinic.example/post/v1/addpost", params, this, this);
                MobclickAgent.onEvent(this, "event_newpost_submit");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The draft is applied only on the first resume after onCreate. Setting the fields to null
        // stops later resumes from overwriting text the user has edited since.
        if (mTitle != null && !mTitle.isEmpty() ) {
            mTitleEditText.setText(mTitle);
        }
        mTitle = null;
        if (mContent != null && !mContent.isEmpty() ) {
            mEditText.setText(mContent);
        }
        mContent = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // An empty field leaves the stored draft as it was. A non-empty field is saved, or blanked
        // if the post went through.
        if(mTitleEditText.getText().toString() != null && !mTitleEditText.getText().toString().isEmpty()) {
            if(isSubmit){
                Config.saveEditPostTitle(this, "");
            }else{
                Config.saveEditPostTitle(this, mTitleEditText.getText().toString());
            }
        }
        if(mEditText.getText().toString() != null && !mEditText.getText().toString().isEmpty()) {
            if(isSubmit){
                Config.saveEditPostCONTENT(this, "");
            }else{
                Config.saveEditPostCONTENT(this, mEditText.getText().toString());
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (R.id.icon_btn_close == view.getId()) {
            // This cancels the dialog built by the latest submit call.
            dialog.cancel();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.question_commit_failed);
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                // A missing errNo defaults to -1, so only an explicit 0 counts as success.
                int code = jObj.optInt("errNo", -1);
                if(code == 0){
                    Utils.showToast(this, R.string.question_commit_success);
                    finish();
                    overridePendingTransition(R.anim.animation_no, R.anim.push_bottom_out);
                    // finish() does not pause the activity at once, so the later onPause sees this
                    // flag and clears the drafts.
                    isSubmit = true;
                }else{
                    // The server's own message is shown, and the draft is kept for another try.
                    Utils.showToast(this, jObj.optString("errstr"));
                    isSubmit = false;
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.question_commit_failed);
                isSubmit = false;
            }
        } else {
            Utils.showToast(this, R.string.question_commit_failed);
            isSubmit = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The activity closes with the same slide-out animation used after a successful post.
        overridePendingTransition(R.anim.animation_no, R.anim.push_bottom_out);
    }

    // 获取相机或者相册返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The picture grid gets every result first, so camera and gallery picks reach it whatever
        // the request code is.
        mPicModelSelectGridView.onActivityResult(requestCode, resultCode, intent);
        if(10010 == requestCode && 301 == resultCode){//登录成功
            updateUserInfo();
        }
    }

    private void updateUserInfo() {
        // The profile is fetched with the login token and stored as JSON through Config.
        if (Config.isLogin(this)) {
            showProgress(getString(R.string.update) + "...");
            Map<String, String> params = new HashMap<String, String>();
            params.put("DUID", Config.getUserToken(this));
            NetworkRequest.post("http://app.vetclinic.example/user/v1/info", params, UserInfoDoc.class, new Response.Listener<UserInfoDoc>() {
                @Override
                public void onResponse(UserInfoDoc response) {
                    if(null == response){
                        return;
                    }
                    if (null != response.data) {
                        UserInfo userInfo = response.data.user;
                        if (null != userInfo) {
                            Gson gson = new GsonBuilder().create();
                            // Only the user part of the response is serialized and saved.
                            String strJson = gson.toJson(userInfo);
                            Config.saveUserInfo(EditPostActivity.this, strJson);
                        }
                        hideProgress();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure, the stored profile is left unchanged.
                    hideProgress();
                }
            });
        }
    }

}
