/*
 * Lets a logged-in user write a reply to a post, optionally anonymous and with up to three
 * pictures, and send it as a form POST. The post id, author id and title arrive as Intent extras
 * in onCreate and are sent back with every reply. submit checks the text, shows a progress dialog,
 * builds the parameter map and posts it. Its inline callback closes the screen and broadcasts a
 * PostDetailUpdateEvent on success, while network errors reach this activity's onErrorResponse.
 * Picker results go to the picture grid, and one login result refreshes the stored user profile.
 */
package com.taltatia.ddoctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.taltatia.ddoctor.event.PostDetailUpdateEvent;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.UserInfoDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the dialog close button and title-bar ids, and its
 * own Volley error listener for the reply request.
 */
public class EditReplyPostActivity extends BaseActivity implements
        Response.Listener<String>, View.OnClickListener,Response.ErrorListener {

    private CheckBox mCheckBox;
    private EditText mEditText;
    /**
     * When the Intent has no extras, these stay at 0 and null, and are sent that way as pid, puid
     * and title.
     */
    private long mPostId;
    private long mPostUserId;
    private String mPostTitle;

    private PicModelSelectGridView mPicModelSelectGridView;
    private String mPictureId;
    private String mContent;
    private String mTitle;
    private static final String PLACE_HOLDER_TAG = "place_holder";
    /**
     * Created only when the reply text fails the length check, and cancelled from onClick by its
     * close button.
     */
    private Dialog dialog;
    private boolean mPicUpload;
    private int MAX_UPLOAD_IMAGE_WIDTH = 480;
    /**
     * Set by onResponse to whether the last parsed response had errNo 0.
     */
    private boolean isSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_edit_replypost);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle("回复帖子");
        titleView.setRightViewText("提交");
        titleView.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submit runs only when Utils.isFastClick returns false, so taps it flags as too
                // quick send nothing.
                if (!Utils.isFastClick()) {
                    submit();
                }
            }
        });

        // getLong gives 0 and getString gives null for keys the bundle lacks.
        Bundle bundle = getIntent().getExtras();
        if (null != bundle) {
            mPostId = bundle.getLong("post_id");
            mPostUserId = bundle.getLong("post_user_id");
            mPostTitle = bundle.getString("post_title");
        }

        mCheckBox = (CheckBox) findViewById(R.id.checked_box);
        mCheckBox.setButtonDrawable(R.drawable.selector_radio);
        mEditText = (EditText) findViewById(R.id.edit_text);

        mPicModelSelectGridView = (PicModelSelectGridView) findViewById(R.id.submit_question_camera);
        // Caps the picture grid at three images, which bounds the pids list built in submit.
        mPicModelSelectGridView.setMaxSize(3);
    }

    private void submit() {
        // Nothing is sent in this branch; after logging in, the user has to tap submit again.
        if (!Config.isLogin(this)) {// 跳转到登录页面
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            String content = mEditText.getText().toString();
            // length counts UTF-16 chars, so four Chinese characters are rejected and five pass.
            if (TextUtils.isEmpty(content) || content.length() < 5) {
                dialog = new Dialog(this, R.style.cmmtdialog);
                View view = View.inflate(this, R.layout.submit_dialog_layout, null);
                TextView dialogConten = (TextView) view.findViewById(R.id.dialog_content);
                dialogConten.setText("抱歉！内容最少5个字哦～");
                // The close icon is wired to this activity's onClick, which cancels the dialog.
                view.findViewById(R.id.icon_btn_close).setOnClickListener(this);
                dialog.setContentView(view);
                dialog.show();
            } else {
                showProgress(getString(R.string.submit_replypost));// 显示提交进度框
                Map<String, String> params = new HashMap<String, String>();
                // Token of the logged-in user, read from Config; the login check above ensures one
                // exists.
                params.put("DUID", Config.getUserToken(this));// 需要登录
                params.put("content", content);
                // Ids become decimal strings by concatenation, e.g. 123 becomes "123".
                params.put("pid", mPostId + "");
                params.put("puid", mPostUserId + "");
                params.put("title", mPostTitle);
                // When unchecked, the anonymity key is left out entirely, not sent as 0.
                if (mCheckBox.isChecked()) {// 匿名
                    params.put("anonymity", "1");
                }
                // 图片列表：以逗号分隔的图片id
                StringBuilder builder = new StringBuilder();
                // Each picture id gets "@ali" appended, with commas only between items; ids 11 and
                // 12 give "11@ali,12@ali". With no pictures, pids is not sent.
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

                // Only success goes to the inline listener; request failures go to this activity's
                // onErrorResponse.
                NetworkRequest.post("http://app.vetclinic.example/post/v1/addreply", params, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgress();
                                try {
                                    JSONObject js = new JSONObject(response);
                                    // A missing errNo defaults to -1 and so counts as a failure,
                                    // showing the server's errstr.
                                    int err = js.optInt("errNo", -1);
                                    if (err == 0) {
                                        Utils.showToast(
                                                EditReplyPostActivity.this,
                                                R.string.question_commit_success);
                                        // The event is posted before finish so a listening
                                        // post-detail screen can reload with the new reply.
                                        EventBus.getDefault().post(new PostDetailUpdateEvent(true));
                                        finish();
                                        overridePendingTransition(
                                                R.anim.animation_no,
                                                R.anim.push_bottom_out);
                                    } else {
                                        Utils.showToast(EditReplyPostActivity.this, js.optString("errstr"));
                                    }
                                } catch (JSONException e) {
                                    // On unparsable JSON the progress dialog is already hidden and
                                    // the screen stays open with the text intact.
                                    e.printStackTrace();
                                }
                            }
                        },
                        EditReplyPostActivity.this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        // The id checks are independent ifs, so each click is matched against all three ids.
        if (R.id.left_button == view.getId()) {
            this.finish();
            this.overridePendingTransition(R.anim.animation_no,
                    R.anim.push_bottom_out);
        }
        if (R.id.right_view == view.getId()) {// 提交
            if (Utils.isFastClick()) {
                return;
            }
            submit();
        }
        if (R.id.icon_btn_close == view.getId()) {
            // Reached only through the close icon inside the validation dialog.
            dialog.cancel();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Hides the progress dialog shown by submit and leaves the text so the user can retry.
        hideProgress();
        Utils.showToast(this, R.string.question_commit_failed);
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                int code = jObj.optInt("errNo", -1);
                if(code == 0){
                    Utils.showToast(this, R.string.question_commit_success);
                    finish();
                    overridePendingTransition(R.anim.animation_no, R.anim.push_bottom_out);
                    isSubmit = true;
                }else{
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
        // After the default handling, finishes and plays the same slide-out animation used by the
        // other exits.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.animation_no, R.anim.push_bottom_out);
    }

    // 获取相机或者相册返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result goes to the grid first, so photos from the camera or gallery are added
        // whatever the request code.
        mPicModelSelectGridView.onActivityResult(requestCode, resultCode, intent);
        if(10010 == requestCode && 301 == resultCode){//登录成功
            updateUserInfo();
        }
    }

    /**
     * Fetches the current profile with the user token, parses it as UserInfoDoc, turns data.user
     * back into JSON with Gson and stores it through Config.saveUserInfo. The progress dialog is
     * hidden when data is present or when the request fails, and a null response returns at once.
     */
    private void updateUserInfo() {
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
                            // Stored as a JSON string so Config keeps one text value for the whole
                            // profile.
                            String strJson = gson.toJson(userInfo);
                            Config.saveUserInfo(EditReplyPostActivity.this, strJson);
                        }
                        hideProgress();
                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();
                }
            });
        }
    }

}
