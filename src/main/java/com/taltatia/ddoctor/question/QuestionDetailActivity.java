/*
 * Shows one question with the asker's dog profile, photos and the replies, and sends the viewer on
 * to the reply screen. The question id arrives as the "qid" extra and is posted with the user
 * token to the question info endpoint. The Volley callbacks on this activity switch the screen
 * between loading, error and main states. A successful response fills the list header and refills
 * the reply list that the adapter was given. The current user's uid and role then decide whether
 * the answer bar appears, and a RESULT_OK return from the reply screen reloads the data.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.ImageActivity;
import com.taltatia.ddoctor.model.DogType;
import com.taltatia.ddoctor.model.QuestionDetail;
import com.taltatia.ddoctor.model.Sex;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.question.adapter.QuestionDetailAdapter;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionDetailActivity extends BaseActivity implements View.OnClickListener, Response.ErrorListener, Response.Listener<QuestionDetail>, AdapterView.OnItemClickListener {

    /**
     * Request code shared by the answer button and by taps on reply rows, so a successful return
     * from either reply screen reloads the question.
     */
    private static final int REQUEST_CODE_REPLY = 100;
    private ListView mListView;
    public int QUESTION_DETAIL_CODE = 120;

    private View mLoadingView;
    private FrameLayout mErrorView;
    private TextView mErrorText;

    private QuestionDetailAdapter mAdapter;
    /**
     * Handed to the adapter in initData; onResponse clears and refills this same instance before
     * notifying that adapter.
     */
    private ArrayList<QuestionDetail.Reply> mReplys;

    private LayoutInflater mInflater;
    private View mHeaderView;
    private View mHeaderViewContainer;
    private NetworkImageView mDogIcon;
    private TextView mDogNickName;
    private TextView mDogKind;
    private TextView mDogAge;
    private ImageView mDogGender;
    private TextView mQuestion;
    private View mPicContainer;
    private NetworkImageView mLeftPic;
    private NetworkImageView mMiddlePic;
    private NetworkImageView mRightPic;
    private TextView mTimeAgo;
    private Button mAnswer;
    private QuestionDetail.Question mQuesiton;
    /**
     * Question id posted to the server: read from the intent, replaced by the id in each response,
     * and passed to the reply screen.
     */
    private int qid;
    private View mAnswerContainer;

    /**
     * The id travels as the "qid" extra, which initData reads back.
     */
    public static Intent createIntent(Context context, int qid) {
        Intent intent = new Intent(context, QuestionDetailActivity.class);
        intent.putExtra("qid", qid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        setTitle(R.string.question_detail_title);
        // initData must run before initViews, which inflates with mInflater and attaches mAdapter;
        // the loading state is shown before the first request goes out.
        initData();
        initViews();
        showLoading();
        loadData();
    }

    /**
     * Popup width in dp, converted to pixels when the popup is built.
     */
    private static final int WIDTH = 135;
    private PopupWindow mPopuWindow;
    private LinearLayout mPopuContainer;

    /**
     * Builds the popup once, lazily, after the first successful load; later calls do nothing.
     * Every entry it looks up in the layout is hidden, and the share entry's tap only dismisses
     * the popup.
     */
    private void initPopu() {
        if (mPopuWindow == null) {
            mPopuContainer = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popu_reply_detail, null, false);
            // The final true makes the popup focusable; a background drawable set together with
            // outside-touchable lets a tap outside the popup close it.
            mPopuWindow = new PopupWindow(mPopuContainer, dp2px(WIDTH), LinearLayout.LayoutParams.WRAP_CONTENT, true);
            mPopuWindow.setOutsideTouchable(true);
            mPopuWindow.setBackgroundDrawable(new ColorDrawable(0000));
            mPopuContainer.findViewById(R.id.recommend_hospital).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.user_question_history).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.recommend_disease).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.evaluate).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.shared).setVisibility(View.GONE);
            mPopuContainer.findViewById(R.id.shared).setOnClickListener(this);
        }
    }

    private void initData() {
        // Without extras qid stays 0, and 0 is what gets requested.
        if (getIntent().getExtras() != null) {
            qid = getIntent().getExtras().getInt("qid");
        }
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mReplys = new ArrayList<QuestionDetail.Reply>();
        mAdapter = new QuestionDetailAdapter(this, mReplys);
    }

    private void initViews() {
        mLoadingView = findViewById(R.id.loading_container);
        mErrorView = (FrameLayout) findViewById(R.id.error_container);
        mErrorText = (TextView) mErrorView.findViewById(R.id.error_tip);
        mErrorView.setOnClickListener(this);
        mListView = (ListView) findViewById(R.id.question_detail_list);
        // Inflated with no parent so it can be handed to the ListView as a header row.
        mHeaderView = mInflater.inflate(R.layout.question_detail_header, null, false);
        mHeaderViewContainer = mHeaderView.findViewById(R.id.question_detail_header);
        mDogIcon = (NetworkImageView) mHeaderView.findViewById(R.id.dog_icon);
        mDogNickName = (TextView) mHeaderView.findViewById(R.id.dog_nickname);
        mDogKind = (TextView) mHeaderView.findViewById(R.id.dog_kind);
        mDogGender = (ImageView) mHeaderView.findViewById(R.id.dog_gender);
        mQuestion = (TextView) mHeaderView.findViewById(R.id.question_title);
        mPicContainer = mHeaderView.findViewById(R.id.dog_pic_container);
        mLeftPic = (NetworkImageView) mHeaderView.findViewById(R.id.dog_pic_left);
        mMiddlePic = (NetworkImageView) mHeaderView.findViewById(R.id.dog_pic_middle);
        mRightPic = (NetworkImageView) mHeaderView.findViewById(R.id.dog_pic_right);
        mTimeAgo = (TextView) mHeaderView.findViewById(R.id.time_ago);
        mAnswer = (Button) findViewById(R.id.btn_answer);
        mAnswer.setOnClickListener(this);
        mAnswerContainer = findViewById(R.id.question_answer_container);
        // Answer bar starts hidden; onResponse decides whether this user sees it.
        mAnswerContainer.setVisibility(View.GONE);
        // Added as a non-selectable header before setAdapter, so it scrolls with the replies,
        // occupies list position 0 and takes no item clicks.
        mListView.addHeaderView(mHeaderView, null, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mDogAge = (TextView) mHeaderView.findViewById(R.id.dog_age);
    }

    private void loadData() {
        HashMap<String, String> params = buildRequest();
        // Posts asynchronously; the parsed QuestionDetail comes back to onResponse, a failure to
        // onErrorResponse.
        NetworkRequest.post("https://app.dogclinic.example/question/v2/info", params, QuestionDetail.class, this, this);
    }

    /**
     * Form parameters: the question id as a decimal string and the stored user token under "DUID".
     */
    private HashMap<String, String> buildRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qid", String.valueOf(qid));
        params.put("DUID", Config.getUserToken(this));
        return params;
    }

    private void updateHeaderView(QuestionDetail.Question item) {
        // Adopts the server's id so later taps on answer or on a reply use the id the shown data
        // belongs to.
        qid = item.qid;
        mHeaderView.setVisibility(View.VISIBLE);
        mDogIcon.setImageUrl(Utils.getThumbImageUrl(item.avatar), NetworkRequest.getImageLoader());
        mDogIcon.setDefaultImageResId(R.drawable.ic_avatar);
        mDogIcon.setErrorImageResId(R.drawable.ic_avatar);
        mDogNickName.setText(item.name);
        // Multiplying by the long literal makes the product a long: 1,500,000,000 times 1000 would
        // overflow int but fits in long.
        mDogAge.setText(getResources().getString(R.string.dog_age, Utils.ageSinceNow(this, item.age * 1000l)));
        // Breed name comes from a local lookup by family; with no match the breed text is left
        // unchanged.
        DogType dogType = Config.getDog(this, item.family);
        if (dogType != null) {
            mDogKind.setText(dogType.name);
        }
        // Any sex value other than the MALE ordinal shows the girl icon.
        if (item.sex == Sex.MALE.ordinal()) {
            mDogGender.setImageResource(R.drawable.boy);
        } else {
            mDogGender.setImageResource(R.drawable.girl);
        }
        mQuestion.setText(item.content);
        mTimeAgo.setText(Utils.timeSinceNow(this, item.create_time));
        if(item.pics == null || item.pics.isEmpty()){
            mPicContainer.setVisibility(View.GONE);
        }else {
            // Full-size URLs for every picture, including any beyond the three thumbnail slots; a
            // tap on the row opens the viewer at the first one.
            final ArrayList<String> pics = new ArrayList<String>();
            for (String pid : item.pics) {
                pics.add(Utils.getImageUrl(pid));
            }
            mPicContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putStringArrayList("images", pics);
                    args.putString("imgsrc", pics.get(0));
                    Intent intent = new Intent(QuestionDetailActivity.this, ImageActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });
            // Slots fill left to right by count: two pictures fill left and middle, four fill all
            // three and the fourth is reachable only in the viewer.
            if (item.pics != null && item.pics.size() > 0) {
                mLeftPic.setImageUrl(Utils.getThumbImageUrl(item.pics.get(0)), NetworkRequest.getImageLoader());
                mLeftPic.setErrorImageResId(R.drawable.error_pic);
                mLeftPic.setDefaultImageResId(R.drawable.error_pic);
                mLeftPic.setVisibility(View.VISIBLE);
            }
            if (item.pics != null && item.pics.size() > 1) {
                mMiddlePic.setImageUrl(Utils.getThumbImageUrl(item.pics.get(1)), NetworkRequest.getImageLoader());
                mMiddlePic.setErrorImageResId(R.drawable.error_pic);
                mMiddlePic.setDefaultImageResId(R.drawable.error_pic);
                mMiddlePic.setVisibility(View.VISIBLE);
            }
            if (item.pics != null && item.pics.size() > 2) {
                mRightPic.setImageUrl(Utils.getThumbImageUrl(item.pics.get(2)), NetworkRequest.getImageLoader());
                mRightPic.setErrorImageResId(R.drawable.error_pic);
                mRightPic.setDefaultImageResId(R.drawable.error_pic);
                mRightPic.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRightViewClicked(View view) {
    }

    public void onLoginButtonClicked(View view) {
        Toast.makeText(this, "Login", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.btn_answer) {
            // Opens the reply screen for this question with the current user's uid; a RESULT_OK
            // return triggers a reload in onActivityResult.
            startActivityForResult( QuestionReplyDetailActivity.createIntent(this, qid, (int) Config.getUserInfo(this).uid), REQUEST_CODE_REPLY);
        } else if (id == R.id.shared) {
            // Share entry: only closes the popup if it is open.
            if (mPopuWindow != null && mPopuWindow.isShowing()) {
                mPopuWindow.dismiss();
            }
        } else { // error view click
            // The only other view registered with this listener is the error view, so a tap there
            // retries the load.
            showLoading();
            loadData();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        showError();
    }

    @Override
    public void onResponse(QuestionDetail response) {
        // Only errNo 0 with non-null data counts as success; anything else shows the error screen.
        if (response.errNo == 0 && response.data != null) {
            mQuesiton = response.data.question;
            // With no stored user info both role checks fail and the answer bar is hidden.
            UserInfo user = Config.getUserInfo(this);
            // user is the question's owner: show a disabled waiting button while there are no replys, else hide it
            if (user != null && user.uid == mQuesiton.uid) {
                if (response.data.replys == null || response.data.replys.isEmpty()) {
                    mAnswerContainer.setVisibility(View.VISIBLE);
                    mAnswer.setEnabled(false);
                    mAnswer.setText(getResources().getString(R.string.question_wait));
                } else {
                    mAnswerContainer.setVisibility(View.GONE);
                }
            } else if (user != null && user.role == 1  && user.uid != mQuesiton.uid ) {
                // user is a doctor: show answer button
                mAnswerContainer.setVisibility(View.VISIBLE);
                // is_answered picks the label between continuing an earlier answer and starting
                // one.
                if (response.data.is_answered) {
                    mAnswer.setText(getResources().getString(R.string.answer_continue));
                } else {
                    mAnswer.setText(getResources().getString(R.string.answer_text));
                }
            } else { // any other user: hide it
                mAnswerContainer.setVisibility(View.GONE);
            }
            // With no replies the title bar's right view is hidden.
            if(response.data.replys == null || response.data.replys.isEmpty()){
                findViewById(R.id.right_view).setVisibility(View.GONE);
            }
            // Main state is shown before the header is filled; the reply list is then refilled in
            // place and the adapter told to redraw.
            showMain();
            updateHeaderView(response.data.question);
            // Clearing first makes a reload replace rows rather than append; null replies leave
            // the list empty.
            mReplys.clear();
            if (response.data.replys != null) {
                mReplys.addAll(response.data.replys);
            }
            mAdapter.notifyDataSetChanged();
            // The popup is created only after a load has succeeded.
            initPopu();
        } else {
            showError();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the reply screen reloads; no loading state is shown, so
        // the current content stays visible until the response arrives.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REPLY) {
            loadData();
        }
    }

    /**
     * Hides the error view and the header content; reply rows already in the list are left as they
     * are.
     */
    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
        mHeaderViewContainer.setVisibility(View.GONE);
    }

    /**
     * The message is chosen when the error is shown: no connectivity at that moment gives the
     * network text, otherwise the server failure text.
     */
    private void showError() {
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mHeaderViewContainer.setVisibility(View.GONE);
        if (!Utils.isNetworkConnected(this)) { // network not available
            mErrorText.setText(R.string.network_invalid);
        } else {
            mErrorText.setText(R.string.server_load_failed);
        }
    }

    private void showMain() {
        // Each visibility is changed only when it differs from the target state.
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mErrorView.getVisibility() != View.GONE) {
            mErrorView.setVisibility(View.GONE);
        }
        if (mHeaderViewContainer.getVisibility() == View.GONE) {
            mHeaderViewContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the header row, so the item comes from the list's own wrapping
        // adapter; a null item, as for the header, is skipped.
        Object item = parent.getAdapter().getItem(position);
        if (item != null) {
            QuestionDetail.Reply reply = (QuestionDetail.Reply) item;
            // Opens the reply screen for this question and the reply author's uid, cast to int.
            startActivityForResult(QuestionReplyDetailActivity.createIntent(this, qid, (int) reply.auid), REQUEST_CODE_REPLY);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A popup still showing is dismissed so its window is not left attached after the activity
        // is destroyed.
        if (mPopuWindow != null && mPopuWindow.isShowing()) {
            mPopuWindow.dismiss();
        }
    }
}
