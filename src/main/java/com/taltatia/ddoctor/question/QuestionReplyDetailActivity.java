/*
 * Shows one question and the reply thread between its asker and one answerer, and lets either side
 * add text or picture replies, the answerer add hospital and disease entries, and the asker
 * evaluate. onCreate reads qid and auid, posts the detail request and schedules a reload every
 * minute through mLooperHandle. Each response replaces the reply list, refreshes the header and
 * rebuilds the role-dependent popup. A user whose uid equals answerId submits through doSubmit,
 * anyone else through askSubmit. Successful submits append a locally built Reply instead of
 * reloading, and isChange makes the activity finish with RESULT_OK.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.EmptyDate;
import com.taltatia.ddoctor.model.QuestionReplyDetail;
import com.taltatia.ddoctor.model.ReplyType;
import com.taltatia.ddoctor.model.SearchNearHospitalListDoc;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.Wiki;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.question.adapter.QuestionReplyDetailAdapter;
import com.taltatia.ddoctor.search.SearchNearActivity;
import com.taltatia.ddoctor.search.SearchNormalSickActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ShareDialog;
import com.taltatia.ddoctor.view.ShareOption;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as its own listener for the detail request (onResponse and onErrorResponse) and for clicks
 * on the submit button and popup items; the submit requests use the separate inner listener
 * classes below.
 */
public class QuestionReplyDetailActivity extends ImageUploadActivity implements Response.Listener<QuestionReplyDetail>, Response.ErrorListener,
        View.OnClickListener {
    private QuestionReplyDetailAdapter mAdapter;
    private ListView mListView;
    private Button mSubmit;
    /**
     * Kind of reply the answerer is sending. It is set in onClick or onActivityResult before
     * doSubmit and read by buildParam, buildReplyItem and SubmitRequestListener. It is sent to the
     * server as its ordinal, so reordering ReplyType changes the value sent.
     */
    private ReplyType replyType;
    /**
     * Question id from the "qid" extra, sent with every request.
     */
    private int qid;
    private EditText mContent;
    private ArrayList<QuestionReplyDetail.Reply> mQuestionDetails;
    /**
     * Answerer's user id from the "auid" extra, held as a long though the extra is an int, and
     * left at 0 when the extra is absent. It is compared with the current user's uid to choose
     * between the answerer and asker paths.
     */
    private long answerId;
    /**
     * The what code of the periodic reload message.
     */
    private static final int MSG_LOAD = 180;
    /**
     * Reload interval in milliseconds: 1 * 60 * 1000 = 60000, one minute.
     */
    private static final long TIME_SEPARATE = 1 * 60 * 1000;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int SEARCHNORMALSICK = 100;
    private static final int REQUEST_EVALUATE = 130;
    private static final int REQUEST_HOSPITAL = 120;
    /**
     * Question status copied from each load, and set to 1 after a local evaluation; 1 hides the
     * evaluate item when the popup opens.
     */
    private int status;
    /**
     * Set after any successful submit or any RESULT_OK from a started activity, and turned into
     * RESULT_OK when the user leaves through the left title button or back.
     */
    private boolean isChange;

    /**
     * Builds the launch intent; the keys must match the ones onCreate reads, with answerid stored
     * under "auid".
     */
    public static Intent createIntent(Context context, int qid, int answerid) {
        Intent intent = new Intent(context, QuestionReplyDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("qid", qid);
        bundle.putInt("auid", answerid);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public void onLeftButtonClicked(View view) {
        // Report RESULT_OK only when something was sent or picked, so the caller can tell whether
        // the thread changed.
        if (isChange) {
            setResult(RESULT_OK);
        }
        super.onLeftButtonClicked(view);
    }

    @Override
    public void onRightViewClicked(View view) {
        // The popup is built by initPopuWindow after the first successful load, so taps before
        // that do nothing.
        if (mPopuWindow == null) {
            return;
        }
        // After an evaluation (status 1) the evaluate item is hidden at open time, overriding the
        // visibility set in initPopuWindow.
        if (status == 1) {
            View evaluate = mPopuContainer.findViewById(R.id.evaluate);
            if (evaluate != null)
                evaluate.setVisibility(View.GONE);
        }
        if (!mPopuWindow.isShowing()) {
            // Drops down under the right title view, shifted 100 dp left and 10 dp down, converted
            // to pixels by dp2px.
            mPopuWindow.showAsDropDown(view, dp2px(-100), dp2px(10));
        }
    }

    @Override
    public void onBackPressed() {
        if (isChange) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * Kind of the asker's follow-up reply, kept apart from replyType so the two paths do not share
     * state; TEXT until onClick sets it.
     */
    private ReplyType mAskReplyType = ReplyType.TEXT;
    private View mAnswerContainer;
    /**
     * First visible list row, saved before each timed reload and restored in onResponse so a
     * refresh keeps the reader's place.
     */
    private int mCurrentPosition = 0;
    private PopupWindow mPopuWindow;
    private LinearLayout mPopuContainer;
    private ImageView mImageButton;
    // Reloads the conversation periodically, keeping the current scroll position
    private Handler mLooperHandle = new Handler() {

        // On MSG_LOAD it saves the scroll position, reloads, then queues the next MSG_LOAD one
        // minute later. removeMessages before sending leaves exactly one reload pending, so the
        // chain does not multiply. The next tick is queued whatever the request's outcome, so a
        // failed load is retried a minute later.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_LOAD:
                    mCurrentPosition = mListView.getFirstVisiblePosition();
                    loadData();
                    Message message = Message.obtain(mLooperHandle, MSG_LOAD);
                    mLooperHandle.removeMessages(message.what);
                    mLooperHandle.sendMessageDelayed(message, TIME_SEPARATE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_reply_detail);
        // Extras are optional; without them qid and answerId keep their default 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            qid = bundle.getInt("qid");
            if (bundle.containsKey("auid"))
                answerId = bundle.getInt("auid");
        }
        setTitle(R.string.question_reply_detail_title);
        setRightViewIcon(R.drawable.ic_over_flow);
        // Order matters: initData creates the adapter that initViews attaches, and initViews must
        // find mListView and mAnswerContainer before the response from loadData uses them.
        initData();
        initViews();
        loadData();
        // First timed reload one minute after the initial load; later ones are queued by
        // mLooperHandle itself.
        Message message = Message.obtain(mLooperHandle, MSG_LOAD);
        mLooperHandle.sendMessageDelayed(message, TIME_SEPARATE);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending reload so no further timed request is made for this activity.
        if (mLooperHandle != null) {
            mLooperHandle.removeMessages(MSG_LOAD);
            mLooperHandle.removeMessages(MSG_LOAD);
            mLooperHandle = null;
        }
    }

    /**
     * Popup width in dp, converted by dp2px.
     */
    private static final int WIDTH = 130;

    /**
     * Builds the overflow popup once, then on every load sets which items show for the user's
     * role. The asker, or any user who is not the answerer, gets share but no recommend or history
     * items, and evaluate only for the asker. Otherwise, when answerId also equals
     * Config.getUserId, the answerer gets recommend hospital, the asker's question history and
     * recommend disease, but no share or evaluate. Items not set in a branch keep the visibility
     * from the layout or an earlier call.
     */
    private void initPopuWindow() {
        if (mPopuWindow == null) {
            mPopuContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popu_reply_detail, null, false);
            mPopuWindow = new PopupWindow(mPopuContainer, dp2px(WIDTH),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Outside touch plus a non-null, transparent background lets a tap outside close the
            // popup.
            mPopuWindow.setOutsideTouchable(true);
            mPopuWindow.setBackgroundDrawable(new ColorDrawable(0));
        }
        // Example: current uid 7, question uid 7, answerId 9 takes the first branch with evaluate
        // shown; current uid 9, question uid 7, answerId 9 reaches the answerer branch.
        if (mQuestion.uid == Config.getUserInfo(this).uid || Config.getUserInfo(this).uid != answerId) {
            mPopuContainer.findViewById(R.id.recommend_hospital).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.user_question_history).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.recommend_disease).setVisibility(View.GONE);
            if (mQuestion.uid == Config.getUserInfo(this).uid) {
                mPopuContainer.findViewById(R.id.evaluate).setVisibility(View.VISIBLE);
                mPopuContainer.findViewById(R.id.evaluate).setOnClickListener(this);
            } else {
                mPopuContainer.findViewById(R.id.evaluate).setVisibility(View.GONE);
            }
            mPopuContainer.findViewById(R.id.shared).setVisibility(View.VISIBLE);
            mPopuContainer.findViewById(R.id.shared).setOnClickListener(this);
        } else if (answerId == Config.getUserId(this)) {
            mPopuContainer.findViewById(R.id.evaluate).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.shared).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.recommend_hospital).setVisibility(View.VISIBLE);
            mPopuContainer.findViewById(R.id.user_question_history).setVisibility(View.VISIBLE);
            mPopuContainer.findViewById(R.id.recommend_disease).setVisibility(View.VISIBLE);
            mPopuContainer.findViewById(R.id.recommend_hospital).setOnClickListener(this);
            mPopuContainer.findViewById(R.id.user_question_history).setOnClickListener(this);
            mPopuContainer.findViewById(R.id.recommend_disease).setOnClickListener(this);
            mPopuContainer.findViewById(R.id.evaluate).setOnClickListener(this);
        }
    }

    /**
     * Later code only clears and appends to this same list, each time followed by
     * notifyDataSetChanged.
     */
    private void initData() {
        mQuestionDetails = new ArrayList<QuestionReplyDetail.Reply>();
        mQuestionDetails.clear();
        mAdapter = new QuestionReplyDetailAdapter(this, mQuestionDetails);
    }

    private void initViews() {
        initHeaderView();
        mListView = (ListView) findViewById(R.id.question_reply_detail_list);
        // The header is not selectable. It occupies list position 0, and getFirstVisiblePosition
        // and setSelection both count it.
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.setAdapter(mAdapter);
        mSubmit = (Button) findViewById(R.id.answer_submit);
        mSubmit.setOnClickListener(this);
        mContent = (EditText) findViewById(R.id.et_content);
        mAnswerContainer = findViewById(R.id.question_answer_container);
        // The answer box stays hidden until onResponse finds the user is the asker or the
        // answerer.
        mAnswerContainer.setVisibility(View.GONE);
        mImageButton = (ImageView) findViewById(R.id.btn_camera);
    }

    private void loadData() {
        // Posts the detail request; the parsed QuestionReplyDetail arrives in this activity's
        // onResponse, a failure in onErrorResponse.
        HashMap<String, String> params = buildRequest();
        NetworkRequest.post("https://app.petclinic.example/question/v1/detail", params, QuestionReplyDetail.class, this, this);
    }

    /**
     * User token under "DUID", plus qid and auid to identify the thread.
     */
    private HashMap<String, String> buildRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("qid", String.valueOf(qid));
        params.put("auid", String.valueOf(answerId));
        return params;
    }

    public void onLoginButtonClicked(View view) {
        Toast.makeText(this, "Login", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the answerer's reply described by replyType and mExtInfo. On success
     * SubmitRequestListener appends TEXT and PIC items, while WIKI items are appended by
     * onActivityResult.
     */
    private void doSubmit() {
        HashMap<String, String> para = buildParam();
        NetworkRequest.post("https://app.petclinic.example/reply/v1/add", para, EmptyDate.class, new SubmitRequestListener(),
                new FailedRequestionListener());
    }

    /**
     * Sends the asker's follow-up: content is the uploaded picture id for PIC, otherwise the text
     * box, and type is mAskReplyType's ordinal. No ext field is sent on this path.
     */
    private void askSubmit() {
        HashMap<String, String> para = new HashMap<String, String>();
        para.put("DUID", Config.getUserToken(this));
        para.put("qid", String.valueOf(qid));
        para.put("auid", String.valueOf(answerId));
        if (mAskReplyType == ReplyType.PIC) {
            para.put("content", mPictureId);
        } else
            para.put("content", mContent.getText().toString());
        para.put("type", String.valueOf(mAskReplyType.ordinal()));
        NetworkRequest.post("https://app.petclinic.example/reply/v1/add", para, EmptyDate.class, new SubmitAskRequestListener(),
                new FailedAskQuestionListener());
    }

    /**
     * Any Volley error on a follow-up only shows a failure toast; nothing has been added to the
     * list.
     */
    private class FailedAskQuestionListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.showToast(QuestionReplyDetailActivity.this, R.string.reply_failed);
        }

    }

    private class SubmitAskRequestListener implements Response.Listener<EmptyDate> {

        /**
         * On errNo 0 the follow-up is appended as the asker's message, using the question's uid
         * and avatar, so the thread updates before the next reload. Any other errNo shows the
         * failure toast and keeps the input.
         */
        @Override
        public void onResponse(EmptyDate response) {
            if (response.errNo == 0) {
                isChange = true;
                Utils.showToast(QuestionReplyDetailActivity.this, R.string.reply_ask_success);
                if (mAskReplyType == ReplyType.TEXT) {
                    QuestionReplyDetail.Reply item = new QuestionReplyDetail.Reply();
                    item.auid = answerId;
                    item.uid = mQuestion.uid;
                    QuestionReplyDetail.Reply.ReplyItem content = new QuestionReplyDetail.Reply.ReplyItem();
                    // The text is read again at response time and cleared only after success, so a
                    // failed send leaves it in place for another try.
                    content.content = mContent.getText().toString();
                    item.content = content;
                    content.type = mAskReplyType.ordinal();
                    item.avatar = mQuestion.avatar;
                    mQuestionDetails.add(item);
                    mContent.setText("");
                    mAdapter.notifyDataSetChanged();
                } else if (mAskReplyType == ReplyType.PIC) {
                    QuestionReplyDetail.Reply item = new QuestionReplyDetail.Reply();
                    item.auid = answerId;
                    item.uid = mQuestion.uid;
                    item.avatar = mQuestion.avatar;
                    QuestionReplyDetail.Reply.ReplyItem content = new QuestionReplyDetail.Reply.ReplyItem();
                    content.content = mPictureId;
                    content.type = mAskReplyType.ordinal();
                    item.content = content;
                    // Cleared only after success, so the next submit does not send the same
                    // picture again.
                    mPictureId = "";
                    mQuestionDetails.add(item);
                    mAdapter.notifyDataSetChanged();
                }

            } else {
                Utils.showToast(QuestionReplyDetailActivity.this, R.string.reply_failed);
            }

        }
    }

    /**
     * Load failures show nothing; the timer chain retries a minute later.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(QuestionReplyDetail response) {
        // Only errNo 0 with data changes the screen; other responses leave the current list as it
        // is.
        if (response.errNo == 0 && response.data != null) {
            UserInfo userInfo = Config.getUserInfo(this);
            mQuestion = response.data.question;
            // The answer box shows for the asker and for the answerer and is hidden for anyone
            // else.
            if (userInfo.uid == response.data.question.uid) {
                mAnswerContainer.setVisibility(View.VISIBLE);
            } else if (userInfo.uid == answerId)
                mAnswerContainer.setVisibility(View.VISIBLE);
            else {
                mAnswerContainer.setVisibility(View.GONE);
            }
            status = mQuestion.status;
            updateHeaderView();
            // Replaces the whole list with the server's replies, including over any items appended
            // locally since the last load.
            mQuestionDetails.clear();
            mQuestionDetails.addAll(response.data.replys);
            mAdapter.notifyDataSetChanged();
            // Restore the saved row only if it still exists; for example, a saved row 5 with only
            // 3 replies skips setSelection.
            if (mCurrentPosition < mQuestionDetails.size()) {
                mListView.setSelection(mCurrentPosition);
            }
            // Runs after mQuestion is set, since the popup's branches compare against
            // mQuestion.uid.
            initPopuWindow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            isChange = true;
            if (REQUEST_HOSPITAL == requestCode) {
                // The picked hospital arrives as a Serializable "HospitalItem" plus a "distance"
                // string. Both fill an ExtInfo of type HOSPITAL, with hid narrowed to int for wid.
                SearchNearHospitalListDoc.HospitalItem item = (SearchNearHospitalListDoc.HospitalItem) data.getExtras()
                        .getSerializable("HospitalItem");
                String distance = data.getStringExtra("distance");
                mExtInfo = new QuestionReplyDetail.ExtInfo();
                mExtInfo.wid = (int) item.hid;
                mExtInfo.location = distance;
                mExtInfo.type = WikiType.HOSPITAL.ordinal();
                mExtInfo.name = item.name;
                mExtInfo.pic = item.logo;
                mExtInfo.rate = item.rate;
                mExtInfo.tmp = "";
                replyType = ReplyType.WIKI;
                mExtInfo.rate = item.rate;
                // doSubmit serializes mExtInfo into "ext" and sends empty content. The card is
                // appended at once, before any response, with the answerer's avatar from the
                // adapter.
                doSubmit();
                QuestionReplyDetail.Reply temp = buildReplyItem();
                temp.avatar = mAdapter.getAnaswerAvata();
                mQuestionDetails.add(temp);
                mAdapter.notifyDataSetChanged();
            } else if (SEARCHNORMALSICK == requestCode) {
                Bundle bundle = data.getExtras();
                // Only a result carrying "NormalSickItem" is used; the disease title and wid go
                // into an ExtInfo of type DISEASE.
                if (bundle != null && bundle.containsKey("NormalSickItem")) {
                    Wiki item = (Wiki) bundle.getSerializable("NormalSickItem");
                    mExtInfo = new QuestionReplyDetail.ExtInfo();
                    mExtInfo.info = item.title;
                    mExtInfo.wid = item.wid;
                    mExtInfo.tmp = "";
                    mExtInfo.type = WikiType.DISEASE.ordinal();
                    replyType = ReplyType.WIKI;
                    QuestionReplyDetail.Reply temp = buildReplyItem();
                    temp.avatar = mAdapter.getAnaswerAvata();
                    mQuestionDetails.add(temp);
                    mAdapter.notifyDataSetChanged();
                    // Here the card is appended before doSubmit. Either order gives the same
                    // result, since buildParam and buildReplyItem read the same mExtInfo and
                    // replyType.
                    doSubmit();
                }

            } else if (REQUEST_EVALUATE == requestCode) {
                // No request is made here. The evaluation is appended as the current user's
                // message, with type EVALUATE and the returned "content" text.
                Bundle bundle = data.getExtras();
                QuestionReplyDetail.Reply item = new QuestionReplyDetail.Reply();
                item.uid = Config.getUserInfo(this).uid;
                item.auid = answerId;
                item.content = new QuestionReplyDetail.Reply.ReplyItem();
                item.content.type = ReplyType.EVALUATE.ordinal();
                item.content.content = bundle.getString("content");
                bundle.getInt("rate");
                item.avatar = mQuestion.avatar;
                mQuestionDetails.add(item);
                mAdapter.notifyDataSetChanged();
                // Marks the question evaluated so onRightViewClicked hides the evaluate item.
                status = 1;
            }
        }
    }

    @Override
    protected void setPreview(String filePath) {

    }

    @Override
    protected void onUploadSuccess(String pid) {
        // Runs the submit button's logic after an upload. With the text box empty, a non-empty
        // mPictureId makes this a PIC reply for the user's role. If text is present, TEXT is sent
        // and the picture stays pending.
        mSubmit.performClick();
    }

    @Override
    protected void onUploadFail() {

    }

    /**
     * Extra payload for WIKI replies, set in onActivityResult. getExtInfo serializes it into the
     * "ext" parameter whenever it is non-null, whatever the reply type.
     */
    private QuestionReplyDetail.ExtInfo mExtInfo;
    /**
     * Picture id saved by buildParam before it clears mPictureId, so SubmitRequestListener can
     * still show the sent picture.
     */
    private String mSentPictureId;

    /**
     * Builds the local card for a hospital or disease reply: sender and answerer are both
     * answerId, the text is empty and the payload is mExtInfo. replyType must be set before the
     * call.
     */
    private QuestionReplyDetail.Reply buildReplyItem() {
        QuestionReplyDetail.Reply reply = new QuestionReplyDetail.Reply();
        reply.content = new QuestionReplyDetail.Reply.ReplyItem();
        reply.uid = answerId;
        reply.auid = answerId;
        reply.qid = qid;
        reply.content.type = replyType.ordinal();
        reply.name = Config.getUserInfo(this).name;
        reply.content.content = "";
        reply.content.ext = mExtInfo;
        return reply;
    }

    private HashMap<String, String> buildParam() {
        HashMap<String, String> para = new HashMap<String, String>();
        para.put("DUID", Config.getUserToken(this));
        para.put("qid", String.valueOf(qid));
        para.put("auid", String.valueOf(answerId));
        String content = "";
        // Content by type: TEXT sends the text box, WIKI an empty string with the data carried in
        // "ext", and PIC the picture id.
        if (replyType == ReplyType.TEXT) {
            content = mContent.getText().toString();
        } else if (replyType == ReplyType.WIKI) {
            content = "";
        } else if (replyType == ReplyType.PIC) {
            content = content + mPictureId;
            // mPictureId is cleared when the request is built, not on success, so the success
            // listener reads mSentPictureId.
            mSentPictureId = mPictureId;
            mPictureId = "";
        }

        para.put("content", content);
        para.put("type", String.valueOf(replyType.ordinal()));
        para.put("ext", getExtInfo());
        return para;
    }

    /**
     * Returns "{}" when no ExtInfo has been picked, otherwise Gson's JSON of mExtInfo.
     */
    private String getExtInfo() {
        String result = "{}";
        if (mExtInfo != null) {
            Gson gson = new Gson();
            result = gson.toJson(mExtInfo);
        }
        return result;
    }

    private class SubmitRequestListener implements Response.Listener<EmptyDate> {

        @Override
        public void onResponse(EmptyDate response) {
            // On errNo 0, TEXT and PIC replies are appended as the answerer's message with the
            // adapter's answerer avatar. WIKI replies only trigger the notify, because
            // onActivityResult has already added them.
            if (response.errNo == 0) {
                isChange = true;
                Utils.showToast(QuestionReplyDetailActivity.this, R.string.reply_success);
                if (replyType == ReplyType.TEXT) {
                    QuestionReplyDetail.Reply item = new QuestionReplyDetail.Reply();
                    item.auid = answerId;
                    item.uid = answerId;
                    QuestionReplyDetail.Reply.ReplyItem content = new QuestionReplyDetail.Reply.ReplyItem();
                    // Read when the response arrives and cleared only after success.
                    content.content = mContent.getText().toString();
                    content.type = ReplyType.TEXT.ordinal();
                    item.content = content;
                    item.avatar = mAdapter.getAnaswerAvata();
                    mQuestionDetails.add(item);
                    mContent.setText("");
                } else if (replyType == ReplyType.PIC) {
                    QuestionReplyDetail.Reply item = new QuestionReplyDetail.Reply();
                    item.auid = answerId;
                    item.uid = answerId;
                    QuestionReplyDetail.Reply.ReplyItem content = new QuestionReplyDetail.Reply.ReplyItem();
                    content.content = mSentPictureId;
                    content.type = ReplyType.PIC.ordinal();
                    item.content = content;
                    item.avatar = mAdapter.getAnaswerAvata();
                    mQuestionDetails.add(item);
                }

                mAdapter.notifyDataSetChanged();
            } else {
                Utils.showToast(QuestionReplyDetailActivity.this, R.string.reply_failed);
            }
        }
    }

    private class FailedRequestionListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.showToast(QuestionReplyDetailActivity.this, R.string.reply_failed);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.answer_submit:
                // The submit branch depends on role. When the current uid equals answerId (for
                // example 9 and 9), replyType is set and doSubmit runs; any other user fills
                // mAskReplyType and askSubmit runs. Either way, text is preferred over a pending
                // picture, and with neither the user gets a prompt and nothing is sent.
                if (Config.getUserInfo(this).uid == answerId) {
                    if (!TextUtils.isEmpty(mContent.getText())) {
                        replyType = ReplyType.TEXT;
                    } else if (!TextUtils.isEmpty(mPictureId)) {
                        replyType = ReplyType.PIC;
                    } else {
                        Utils.showToast(this, R.string.input_answer_content);
                        return;
                    }
                    doSubmit();
                } else {
                    if (!TextUtils.isEmpty(mContent.getText())) {
                        mAskReplyType = ReplyType.TEXT;
                    } else if (!TextUtils.isEmpty(mPictureId)) {
                        mAskReplyType = ReplyType.PIC;
                    } else {
                        Utils.showToast(this, R.string.input_answer_content);
                        return;
                    }
                    askSubmit();
                }
                break;
            // Opens the hospital search with "showtype" 1; the pick comes back under
            // REQUEST_HOSPITAL.
            case R.id.recommend_hospital: {
                Intent intent = new Intent(this, SearchNearActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("showtype", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_HOSPITAL);
                if (mPopuWindow != null && mPopuWindow.isShowing())
                    mPopuWindow.dismiss();
                break;
            }
            // Opens the asker's question history by the question's uid and name; no result is
            // expected.
            case R.id.user_question_history: {
                if (mQuestion != null) {
                    Intent intent = new Intent(this, QuestionHistoryActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("name", mQuestion.name);
                    bundle.putInt("uid", mQuestion.uid);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                if (mPopuWindow != null && mPopuWindow.isShowing())
                    mPopuWindow.dismiss();
                break;
            }
            // Opens the disease search with the "BY_QUESTION" marker; the pick comes back under
            // SEARCHNORMALSICK.
            case R.id.recommend_disease: {
                Intent intent = new Intent(this, SearchNormalSickActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("BY_QUESTION", "BY_QUESTION");
                intent.putExtras(bundle);
                startActivityForResult(intent, SEARCHNORMALSICK);
                if (mPopuWindow != null && mPopuWindow.isShowing())
                    mPopuWindow.dismiss();
                break;
            }
            // Opens the evaluation screen for this answerer and question; its result is handled
            // under REQUEST_EVALUATE.
            case R.id.evaluate: {
                if (mQuestion != null) {
                    Intent intent = QuestionEvaluateActivity.createIntent(QuestionReplyDetailActivity.this, (int) answerId,
                            mQuestion.qid);
                    startActivityForResult(intent, REQUEST_EVALUATE);
                }
                if (mPopuWindow != null && mPopuWindow.isShowing())
                    mPopuWindow.dismiss();
                break;
            }
            case R.id.shared: {
                if (mPopuWindow != null && mPopuWindow.isShowing())
                    mPopuWindow.dismiss();
                // The share link carries qid, auid and the current Unix time in seconds. The title
                // is the app name and the description is the question text.
                Long tsLong = System.currentTimeMillis() / 1000;
                String timestamp = tsLong.toString();
                ShareOption shareOption = new ShareOption();
                shareOption.title = getString(R.string.app_name);
                shareOption.description = mQuestion.content;
                shareOption.url = "http://app.petclinic.example/question/v1/detailpage?qid=" + mQuestion.qid + "&auid=" + answerId + "&time="
                        + timestamp;
                ShareDialog shareDialog = new ShareDialog(this, shareOption);
                shareDialog.show();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds an ExtInfo with fixed wid, info and tmp values and returns Gson's JSON; unlike
     * getExtInfo it does not read mExtInfo.
     */
    private String getSickExt() {
        QuestionReplyDetail.ExtInfo extInfo = new QuestionReplyDetail.ExtInfo();
        extInfo.wid = 13;
        extInfo.info = "sick ext";
        extInfo.tmp = "";
        Gson gson = new Gson();
        String result = gson.toJson(extInfo);
        return result;
    }

    private View mHeaderContainer;
    private NetworkImageView mUserIcon;
    private LinearLayout mQuestionImage;
    private TextView mQuestionContent;
    private NetworkImageView mLeftPic;
    private NetworkImageView mMiddlePic;
    private NetworkImageView mRightPic;
    private TextView mTimeAgo;
    /**
     * Question part of the latest loaded detail, null until the first successful load; the popup
     * and the answer box only appear after that load.
     */
    private QuestionReplyDetail.Question mQuestion;
    private View mHeaderView;

    /**
     * Inflates the header that initViews adds to the list. It stays hidden until updateHeaderView
     * fills it after the first load.
     */
    private void initHeaderView() {
        mHeaderView = LayoutInflater.from(this).inflate(R.layout.question_reply_detail_header, null, false);
        mHeaderContainer = mHeaderView.findViewById(R.id.header_container);
        mUserIcon = (NetworkImageView) mHeaderView.findViewById(R.id.user_icon);
        mQuestionImage = (LinearLayout) mHeaderView.findViewById(R.id.pic_container);
        mQuestionContent = (TextView) mHeaderView.findViewById(R.id.question_title);
        mHeaderContainer.setVisibility(View.GONE);
        mLeftPic = (NetworkImageView) mHeaderView.findViewById(R.id.dog_pic_left);
        mMiddlePic = (NetworkImageView) mHeaderView.findViewById(R.id.dog_pic_middle);
        mRightPic = (NetworkImageView) mHeaderView.findViewById(R.id.dog_pic_right);
        mTimeAgo = (TextView) mHeaderView.findViewById(R.id.time_ago);
    }

    /**
     * Fills the header from mQuestion on every load: avatar thumbnail with ic_avatar as default
     * and error image, relative creation time, up to three picture thumbnails and the question
     * text.
     */
    private void updateHeaderView() {
        mHeaderContainer.setVisibility(View.VISIBLE);
        mUserIcon.setImageUrl(Utils.getThumbImageUrl(mQuestion.avatar), NetworkRequest.getImageLoader());
        mTimeAgo.setText(Utils.timeSinceNow(this, mQuestion.create_time));
        mUserIcon.setErrorImageResId(R.drawable.ic_avatar);
        mUserIcon.setDefaultImageResId(R.drawable.ic_avatar);
        // Fills at most three thumbnail slots; for example, two pictures show left and middle and
        // hide right. Tapping the strip opens PhotoActivity with every picture of the question,
        // even past three.
        if (mQuestion.pics != null && !mQuestion.pics.isEmpty()) {
            // A new list, so the click handler keeps the pictures from this load.
            ArrayList<String> pics = new ArrayList<String>();
            pics.addAll(mQuestion.pics);
            mQuestionImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(QuestionReplyDetailActivity.this, PhotoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("pics", pics);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
            if (mQuestion.pics != null && mQuestion.pics.size() > 0) {
                mLeftPic.setImageUrl(Utils.getThumbImageUrl(mQuestion.pics.get(0)), NetworkRequest.getImageLoader());
                mLeftPic.setErrorImageResId(R.drawable.error_pic);
                mLeftPic.setDefaultImageResId(R.drawable.error_pic);
                mLeftPic.setVisibility(View.VISIBLE);
            } else {
                mLeftPic.setVisibility(View.GONE);
            }

            if (mQuestion.pics != null && mQuestion.pics.size() > 1) {
                mMiddlePic.setImageUrl(Utils.getThumbImageUrl(mQuestion.pics.get(1)), NetworkRequest.getImageLoader());
                mMiddlePic.setErrorImageResId(R.drawable.error_pic);
                mMiddlePic.setDefaultImageResId(R.drawable.error_pic);
                mMiddlePic.setVisibility(View.VISIBLE);
            } else {
                mMiddlePic.setVisibility(View.GONE);
            }

            if (mQuestion.pics != null && mQuestion.pics.size() > 2) {
                mRightPic.setImageUrl(Utils.getThumbImageUrl(mQuestion.pics.get(2)), NetworkRequest.getImageLoader());
                mRightPic.setErrorImageResId(R.drawable.error_pic);
                mRightPic.setDefaultImageResId(R.drawable.error_pic);
                mRightPic.setVisibility(View.VISIBLE);
            } else {
                mRightPic.setVisibility(View.GONE);
            }
        } else {
            // With no pictures the whole strip is hidden.
            mQuestionImage.setVisibility(View.GONE);
        }
        mQuestionContent.setText(mQuestion.content);
    }

    /**
     * Starts picking a picture through showPhotoChooser from the base activity.
     */
    public void onCameraButtonClicked(View view) {
        showPhotoChooser();
    }
}
