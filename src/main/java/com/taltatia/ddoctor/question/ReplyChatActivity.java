/*
 * Displays one question with its reply thread between the asker and a single answering user, and
 * lets either of them post text, image, card or rating items. onCreate reads the question id,
 * answer uid and optional doctor JSON from the intent, then requests the detail; onResponse fills
 * the header, builds the expert's Reply, picks which user is drawn on the right and loads the
 * replies. NewReplyEvent posts for the same question fetch that single reply and append it. Sends
 * go through onSendButtonClicked or onActivityResult into submitAnswer, which appends a local item
 * only after the server answers errNo 0. finish reports whether anything was posted.
 */
package com.taltatia.ddoctor.question;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.home.ChatHeaderView;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.Wiki;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for the detail request and as the error listener for both the detail and
 * single-reply requests, as well as receiving evaluation and menu callbacks.
 */
public class ReplyChatActivity extends ImageUploadActivity
        implements Response.Listener<QuestionReplyDoc>, Response.ErrorListener,
        EvaluateDialog.OnEvaluateListener, QuestionMenuView.OnMenuSelectListener {

    /**
     * Optional extra holding a Reply serialized as JSON, which Gson parses in onCreate.
     */
    public static final String KEY_DOCTOR_INFO = "doctor_info";
    /**
     * Read with Bundle.getLong, so a missing extra yields 0.
     */
    public static final String QUESTION_ID = "question_id";
    /**
     * Holds the answering user's uid; it is compared with the current user id and sent as "auid".
     */
    public static final String ANSWER_ID = "answer_id";
    /**
     * Returned from finish in every case, with the "is_answered" flag as an extra.
     */
    public static final int RESULT_CODE_REPLY = 233;
    private static final int REQUEST_EVALUATE = 130;
    /**
     * Request code for the hospital picker; a result with this code produces a hospital card.
     */
    private static final int REQUEST_HOSPITAL = 120;
    /**
     * Request code for the disease picker; a result with this code produces a disease card.
     */
    private static final int SEARCHNORMALSICK = 100;

    private ListView mListView;
    private ChatAdapter mListAdapter;
    private ChatHeaderView mHeaderView;
    private Button mSendButton;
    private long mQuestionId;
    private long mAnswerId;
    /**
     * Starts out parsed from the intent extra, then onResponse replaces it with a Reply built from
     * the expert data.
     */
    private Reply mDoctorInfo;
    private Question mQuestion;
    /**
     * Upload pid; while it is non-empty, the next send is an image (type 1). Every send response
     * resets it to "".
     */
    private String mImageId;
    private ExpertInfo mExpertInfo;
    /**
     * Set true after a successful submit and reported to the caller in finish.
     */
    private boolean mIsAnswered;
    /**
     * Reused on every touch dispatch so that no new Rect is allocated per event.
     */
    private Rect mRect = new Rect();
    private EditText edit_send;
    /**
     * Card payload picked in onActivityResult; it is sent as "ext" only when the current user is
     * the answerer, and cleared after a successful submit.
     */
    private ReplyExtInfo mExtInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(R.string.question_reply_detail_title);
        titleView.setRightIcon(R.drawable.icon_more_sandian);
        titleView.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu needs the asker uid, so it only opens once the detail response has set
                // mQuestion.
                if (mQuestion != null) {
                    QuestionMenuView menuView = new QuestionMenuView(ReplyChatActivity.this,
                            mQuestion.uid, mDoctorInfo != null ? mDoctorInfo.uid : 0, ReplyChatActivity.this);
                    menuView.showAsDropDown(findViewById(R.id.title_bar_menu));
                }
            }
        });

        // getExtras returns null when the intent has no extras, so the launching intent must carry
        // them.
        Bundle extras = getIntent().getExtras();
        mQuestionId = extras.getLong(QUESTION_ID);
        mAnswerId = extras.getLong(ANSWER_ID);
        String json = extras.getString(KEY_DOCTOR_INFO);
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new GsonBuilder().create();
            mDoctorInfo = gson.fromJson(json, Reply.class);
        }

        mHeaderView = new ChatHeaderView(this);
        mHeaderView.setOrientation(LinearLayout.VERTICAL);
        // Kept hidden until onResponse fills it with the question.
        mHeaderView.setVisibility(View.GONE);
        mListAdapter = new ChatAdapter(this);
        mListAdapter.setmDoctorInfo(mDoctorInfo);
        mListView = (ListView) findViewById(R.id.list_view);
        // The header is added before the adapter is set, which older ListView versions require.
        mListView.addHeaderView(mHeaderView);
        mListView.setAdapter(mListAdapter);
        mSendButton = (Button) findViewById(R.id.btn_reply);
        edit_send = (EditText) findViewById(R.id.edit_send);
        showProgress();
        request();
        // Subscribes for NewReplyEvent; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        int[] location = new int[2];
        // Screen bounds are recomputed on every event because the input field can move, for
        // example when the window resizes around the keyboard.
        edit_send.getLocationOnScreen(location);
        mRect.left = location[0];
        mRect.top = location[1];
        mRect.right = location[0] + edit_send.getWidth();
        mRect.bottom = location[1] + edit_send.getHeight();

        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // Hide the soft keyboard when touching outside the input field
        if (action == MotionEvent.ACTION_DOWN && !mRect.contains(x, y)) {
            InputMethodManager input = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(edit_send.getWindowToken(), 0);
        }

        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMenuSelected(String text) {
        // Items are matched by comparing the label with localized strings (case ignored). Any
        // label other than the two evaluation ones falls through to sharing.
        if (text.equalsIgnoreCase(getString(R.string.invite_comment))) {
            inviteEvaluate();
        } else if (text.equalsIgnoreCase(getString(R.string.user_comment))) {
            if (mDoctorInfo != null) {
                EvaluateDialog dialog = new EvaluateDialog(this, mDoctorInfo, this);
                dialog.show();
            }
        }else{

            ShareItem shareItem = new ShareItem();
            shareItem.shareTitle = getString(R.string.app_name);
            shareItem.shareSingleDesc = getString(R.string.app_name);
            shareItem.shareDesc = mQuestion.content;
            // The timestamp is in seconds; for example, 1700000000123 ms becomes 1700000000.
            shareItem.shareUrl = "http://app.petvet.example/question/v1/detailpage?qid="+mQuestion.qid+"&auid="+mAnswerId+"&time="+System.currentTimeMillis()/1000;
            SharePDPopupWindow shareDialog = new SharePDPopupWindow( ReplyChatActivity.this,shareItem);
            shareDialog.show();

        }
    }

    /**
     * Asks the server to invite an evaluation for this question, using the user's token.
     */
    private void inviteEvaluate() {
        Map<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(this));
        params.put("qid", String.valueOf(mQuestionId));
        NetworkRequest.post("http://app.petvet.example/reply/v1/invite", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // A missing errNo defaults to -1, which is treated as failure, and errstr
                        // is shown.
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            Utils.showToast(ReplyChatActivity.this,R.string.evaluate_invite_success);
                        } else {
                            Utils.showToast(ReplyChatActivity.this,jObj.optString("errstr"));
                        }
                    } catch (JSONException e) {
                        Utils.showToast(ReplyChatActivity.this,R.string.evaluate_invite_success);
                    }
                } else {
                    Utils.showToast(ReplyChatActivity.this,R.string.evaluate_invite_success);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(ReplyChatActivity.this,R.string.evaluate_invite_success);
            }
        });
    }


    /**
     * Adds a local rating item (content type 3) carrying the rate, without another server request.
     */
    @Override
    public void onEvaluateSuccess(int rate, String content) {
        Reply reply = new Reply();
        reply.content = new ReplyContent();
        reply.content.ext = new ReplyExtInfo();
        UserInfo info = Config.getUserInfo(this);
        // Without stored user info, the item keeps the default uid and no avatar.
        if (info != null) {
            reply.uid = info.uid;
            reply.avatar = Utils.getThumbImageUrl(info.avatar);
            Log.v("test",reply.avatar);
        }
        reply.content.type = 3;
        reply.content.ext.rate = rate;
        if (reply != null) {
            mListAdapter.addData(reply);
        }
        Utils.showToast(this, R.string.evaluate_success);
    }

    @Override
    public void onEvaluateFail(String s) {
        Utils.showToast(this, s);
    }

    /**
     * The result arrives in this activity's onResponse or onErrorResponse.
     */
    private void request() {
        Map<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(this));
        params.put("qid", String.valueOf(mQuestionId));
        params.put("auid", String.valueOf(mAnswerId));
        NetworkRequest.post("http://app.petvet.example/question/v2/detail", params, QuestionReplyDoc.class, this, this);
    }

    @Subscribe
    public void onEvent(final NewReplyEvent event) {
        int rid = event.getReplyId();
        long qid = event.getQuestionId();
        // An event for another question only shows a toast; an event for this question fetches
        // that reply and appends it.
        if (qid != mQuestionId) {
            Utils.showToast(this, "另一个房间有消息了");
        } else {
            requestReplyById(rid);
        }
    }

    /**
     * Fetches one reply by id and appends it. Failures reach the shared onErrorResponse, which
     * only hides progress once the list has rows.
     */
    private void requestReplyById(int rid) {
        Map<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(this));
        params.put("rid", String.valueOf(rid));
        NetworkRequest.post("http://app.petvet.example/reply/v2/getreply", params, ReplyDoc.class
                , new Response.Listener<ReplyDoc>() {
                    @Override
                    public void onResponse(ReplyDoc response) {
                        if (response != null && response.data != null) {
                            Reply reply = response.data.reply;
                            if (reply != null) {
                                mListAdapter.addData(reply);
                                offsetListView();
                            }
                        }
                    }
                }, this);
    }

    @Override
    protected void setPreview(String filePath) {

    }

    @Override
    protected void onUploadSuccess(String pid) {
        // Storing the pid first makes onSendButtonClicked take the image branch. The view argument
        // is not read, so null is fine.
        mImageId = pid;
        onSendButtonClicked(null);
    }

    @Override
    protected void onUploadFail() {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The full error state appears only when nothing is shown yet; otherwise the existing
        // thread stays and only progress is hidden.
        if (mListAdapter.getCount() == 0) {
            setError();
        } else {
            hideProgress();
        }
    }

    @Override
    public void onResponse(QuestionReplyDoc response) {
        if (response != null) {
            if (response.data != null) {
                mQuestion = response.data.question;
                mListAdapter.mQuestion = mQuestion;
                // Rebuilds the doctor Reply from the response's expert block, replacing the
                // version from the intent.
                mDoctorInfo = new Reply();
                mDoctorInfo.content = new ReplyContent();
                mDoctorInfo.content.ext = new ReplyExtInfo();
                mDoctorInfo.name = response.data.expert.rname;
                mDoctorInfo.avatar = response.data.expert.ravatar;
                mDoctorInfo.position = response.data.expert.location;
                mDoctorInfo.title = response.data.expert.position;
                mDoctorInfo.rate = (int) response.data.expert.rate;
                mDoctorInfo.qid = mQuestion.qid;
                mDoctorInfo.uid= response.data.expert.uid;
                mDoctorInfo.auid = response.data.expert.uid;
                mListAdapter.setmDoctorInfo(mDoctorInfo);
                View answerLayout = findViewById(R.id.answer_layout);
                // The input bar is shown only to the asker or the answerer; anyone else sees the
                // thread read-only.
                int userId = (int) Config.getUserId(this);
                if (userId != mQuestion.uid && userId != mAnswerId) {
                    answerLayout.setVisibility(View.GONE);
                    findViewById(R.id.answer_divider).setVisibility(View.GONE);
                } else {
                    answerLayout.setVisibility(View.VISIBLE);
                }
                // Falls back to the current user when there are no replies.
                long firstReplyUid = userId;
                List<Reply> replyList = response.data.replys;
                if (replyList != null && replyList.size() > 0) {
                    firstReplyUid = replyList.get(0).uid;
                    // Decides whose messages are drawn on the right. If viewer 42 is the answerer
                    // (mAnswerId 42), uid 42 goes right; any other case uses the asker's uid.
                    if (Config.isLogin(this)) {
                        if (mAnswerId == (int) Config.getUserId(this)) {
                            mListAdapter.setRightUserId(Config.getUserId(this));
                        } else {
                            mListAdapter.setRightUserId(mQuestion.uid);
                        }
                    } else {
                        mListAdapter.setRightUserId(mQuestion.uid);
                    }
                    mListAdapter.addData(replyList);
                    offsetListView();
                }

                // The header shows the question and is made visible only after the data is set.
                if (mQuestion != null) {
                    mHeaderView.updateHeaderView(mQuestion, firstReplyUid);
                    mHeaderView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Reached for every response, including a null one, so the spinner always stops.
        hideProgress();
    }

    public void onCameraButtonClicked(View view) {
        showPhotoChooser();
    }

    /**
     * A pending image id takes precedence over typed text. Empty content only shows a hint toast.
     */
    public void onSendButtonClicked(View view) {
        int type = 0;
        String content;
        if (!TextUtils.isEmpty(mImageId)) {
            content = mImageId;
            type = 1;
        } else {
            EditText editText = (EditText) findViewById(R.id.edit_send);
            content = editText.getText().toString();
        }

        if (TextUtils.isEmpty(content)) {
            Utils.showToast(this, R.string.input_answer_content);
        } else {
            // Stays disabled until either callback of submitAnswer re-enables it, which blocks
            // double submits.
            mSendButton.setEnabled(false);
            submitAnswer(content, type);
        }
    }

    /**
     * Type 0 is text, 1 is an image id, and 2 is a card whose data travels in "ext".
     */
    private void submitAnswer(final String content, final int type) {
        Map<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(this));
        params.put("qid", String.valueOf(mQuestionId));
        params.put("auid", String.valueOf(mAnswerId));
        params.put("content", content);
        params.put("type", String.valueOf(type));
        final int userId = (int) Config.getUserId(this);
        // A card is attached only when the sender is the answerer and a card has been picked.
        if (userId == mAnswerId && mExtInfo != null) {
            params.put("ext", getExtInfo());
        }
        NetworkRequest.post("http://app.petvet.example/reply/v1/add", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            mIsAnswered = true;
                            // The toast text differs depending on whether the answerer or the
                            // asker replied.
                            int i = userId == mAnswerId ? R.string.reply_success : R.string.reply_ask_success;
                            Utils.showToast(ReplyChatActivity.this,i);
                            appendReplyItem(content);
                            mExtInfo = null;
                        } else {
                            Utils.showToast(ReplyChatActivity.this,jObj.optString("errstr"));
                        }
                    } catch (JSONException e) {

                    }
                }
                // Runs for any non-error response, including a non-zero errNo and unparsable
                // bodies.
                mSendButton.setEnabled(true);
                mImageId = "";
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(ReplyChatActivity.this,R.string.reply_failed);
                mSendButton.setEnabled(true);
                mImageId = "";
            }
        });
    }

    /**
     * Returns "{}" when no card is set; submitAnswer only calls it when one is.
     */
    private String getExtInfo() {
        String result = "{}";
        if (mExtInfo != null) {
            Gson gson = new GsonBuilder().create();
            result = gson.toJson(mExtInfo);
        }
        return result;
    }

    private void appendReplyItem(String... dataContent) {
        EditText editText = (EditText) findViewById(R.id.edit_send);
        String content;
        // Content comes from the image id first, then from the first vararg (submitAnswer passes
        // the sent content), and otherwise from the edit field.
        if (!TextUtils.isEmpty(mImageId)) {
            content = mImageId;
        } else {
            if (dataContent != null) {
                content = dataContent[0];
            } else {
                content = editText.getText().toString();
            }

        }
        Reply reply = new Reply();
        reply.auid = mAnswerId;
        reply.uid = Config.getUserId(this);
        UserInfo userInfo = Config.getUserInfo(this);
        if (userInfo != null) {
            reply.avatar = userInfo.avatar;
        } else {
            // Falls back to the question's avatar when no user info is stored.
            reply.avatar = mQuestion.avatar;
        }
        reply.time = System.currentTimeMillis() / 1000;
        ReplyContent replyContent = new ReplyContent();
        replyContent.content = content;
        reply.content = replyContent;
        // A card sent with empty content becomes type 2. For example, a hospital pick calls
        // submitAnswer("", 2) with mExtInfo set, so this branch builds a card item.
        if (!TextUtils.isEmpty(mImageId)) {
            replyContent.type = 1;
        } else if (mExtInfo != null && TextUtils.isEmpty(content)) {
            replyContent.type = 2;
            replyContent.ext = mExtInfo;
        } else {
            replyContent.type = 0;
        }

        // Switches the right side to the sender, so their own message appears on the right.
        mListAdapter.setRightUserId(reply.uid);
        mListAdapter.addData(reply);
        offsetListView();
        mPictureId = "";
        editText.setText("");
    }

    private void offsetListView() {
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted with a 500 ms delay, so it runs on the UI thread after the appended rows
                // are in the adapter, and scrolls to position count - 1.
                mListView.setSelection(mListAdapter.getCount() - 1);
            }
        }, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; cancelled pickers change nothing.
        if (resultCode == RESULT_OK) {
            // Builds a hospital card from the returned item and distance, and sends it right away
            // as type 2 with empty content.
            if (REQUEST_HOSPITAL == requestCode) {
                SearchNearHospitalListDoc.HospitalItem item = (SearchNearHospitalListDoc.HospitalItem) data.getExtras().getSerializable("HospitalItem");
                String distance = data.getStringExtra("distance");
                mExtInfo = new ReplyExtInfo();
                mExtInfo.wid = item.hid;
                mExtInfo.location = distance;
                // The type values are WikiType ordinals, so they depend on the enum's order.
                mExtInfo.type = WikiType.HOSPITAL.ordinal();
                mExtInfo.name = item.name;
                mExtInfo.pic = item.logo;
                mExtInfo.rate = item.rate;
                mExtInfo.tmp = "";
                mExtInfo.rate = item.rate;
                submitAnswer("", 2);
            } else if (SEARCHNORMALSICK == requestCode) {
                Bundle bundle = data.getExtras();
                // A disease card is built and sent only when the result carries "NormalSickItem".
                if (bundle != null && bundle.containsKey("NormalSickItem")) {
                    Wiki item = (Wiki) bundle.getSerializable("NormalSickItem");
                    mExtInfo = new ReplyExtInfo();
                    mExtInfo.info = item.title;
                    mExtInfo.wid = item.wid;
                    mExtInfo.tmp = "";
                    mExtInfo.type = WikiType.DISEASE.ordinal();
                    submitAnswer("", 2);
                }
            }
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("is_answered", mIsAnswered);
        // Callers receive 233 instead of RESULT_OK and must read "is_answered" from the intent.
        setResult(RESULT_CODE_REPLY, intent);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the register call made in onCreate.
        EventBus.getDefault().unregister(this);
    }
}
