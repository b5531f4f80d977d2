/*
 * Shows one question and its replies in a pull-to-refresh list, using the question id passed in
 * the launching Intent. onCreate puts the question in a non-selectable list header, optionally
 * adds a footer that links to a related-question search, and then calls request(); the parsed
 * reply arrives in onResponse, which fills the header, appends the replies to the adapter, sets
 * the answer button and sets the favorite icon. mFavoriteText holds the drawable id of the
 * favorite icon currently shown and also serves as the favorite state that addFavorite reads and
 * flips. A refresh, including one triggered when a reply screen returns with is_answered, clears
 * the adapter before requesting again, because onResponse only appends.
 */
package com.taltatia.ddoctor.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.SearchQstActivity;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionDetailsActivity extends BaseActivity implements Response.Listener<QuestionReplyDoc>,
        Response.ErrorListener, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    /**
     * Request code for ReplyChatActivity; onActivityResult acts only on results that carry this
     * code.
     */
    private static final int REQUEST_CODE_REPLY = 100;
    /**
     * With five pictures, three thumbnails are shown and the count text reports 5.
     */
    private static final int MAX_IMAGE_COUNT = 3;
    /**
     * Intent extra keys read in onCreate; RELATED_SHOW decides whether the related-question footer
     * is added.
     */
    public static final String RELATED_SHOW = "related_show";
    public static final String KEY_QUESTION_ID = "question_id";
    private View mHeaderView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Sent as qid with every request; stays 0 if the Intent has no extras or no such key.
     */
    private long mQuestionId;
    private ImageClickedListener mImageClickListener;
    private AnswerListAdapter mListAdapter;
    private BaseTitleBar titleView;
    /**
     * A drawable resource id, not a string: icon_shoucang_title_1 is shown when hascollection is 0
     * and icon_shoucang_title_2 otherwise.
     */
    private int mFavoriteText;
    private View footerView;
    private View relatedAskView;
    private boolean relatedShow;
    /**
     * Last question loaded; null until a response carries one, so the footer click checks it.
     */
    private Question question;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_detail);
        titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(R.string.question_detail_title);
        titleView.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Logged-out users go to the login screen with request code 10010, which
				// onActivityResult does not handle.
				if(!Config.isLogin(QuestionDetailsActivity.this)) {
					Utils.showToast(QuestionDetailsActivity.this,R.string.login_guide_tip);
					startActivityForResult(new Intent(QuestionDetailsActivity.this,
							LoginActivity.class),10010);
				} else {
					// True when the icon shown is the not-collected one, so the tap adds the
					// favorite; otherwise it cancels it.
					addFavorite(mFavoriteText == R.drawable.icon_shoucang_title_1);
				}
            }
        });
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mQuestionId = extras.getLong(KEY_QUESTION_ID);
            relatedShow = extras.getBoolean(RELATED_SHOW,Boolean.FALSE);
        }

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2, R.color.color3,
                R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        mImageClickListener = new ImageClickedListener(this);
        // Inflated with no parent, so AbsListView layout params are set explicitly, as a ListView
        // header needs them.
        mHeaderView = mInflater.inflate(R.layout.list_item_question, null);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mListAdapter = new AnswerListAdapter(this);
        ListView listView = (ListView) findViewById(R.id.question_detail_list);
        // Not selectable, and it takes position 0, which is why onItemClick subtracts 1.
        listView.addHeaderView(mHeaderView, null, false);
        if(relatedShow) {
            footerView = mInflater.inflate(R.layout.list_item_question_footer,null);
            relatedAskView = footerView.findViewById(R.id.related_ask_question);
            relatedAskView.setOnClickListener(this);
            listView.addFooterView(footerView,null,false);
        }
        // Header and footer are added before setAdapter, which older Android versions require.
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        // Stays visible until onResponse or onErrorResponse hides it.
        showLoadingView();
        request();
    }

    /**
     * Posts the user token and qid to the add or cancel endpoint. When errNo is 0 it flips the
     * icon and shows a success message; for any other code it shows the server's errstr. An empty
     * body, unparseable JSON or a network error shows favorite_fail instead.
     */
    private void addFavorite(final boolean favorite) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(QuestionDetailsActivity.this));
        params.put("qid", String.valueOf(mQuestionId));
        String url = favorite ? "http://app.petdoctor.example/question/v1/collectionadd"
                : "http://app.petdoctor.example/question/v1/collectioncancel";
        NetworkRequest.post(url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // A missing errNo defaults to -1 and counts as a failure.
                        int code = jObj.optInt("errNo", -1);
                        String tips = jObj.optString("errstr");
                        if (code == 0) {
                            tips =
                                    getString(favorite ? R.string.favorite_success: R.string.favorite_delete_success);
                            mFavoriteText =
                                    favorite ? R.drawable.icon_shoucang_title_2
                                            : R.drawable.icon_shoucang_title_1;
                            titleView.setRightIcon(mFavoriteText);
                        }
                        Utils.showToast(QuestionDetailsActivity.this, tips);
                    } catch (JSONException e) {
                        Utils.showToast(QuestionDetailsActivity.this, R.string.favorite_fail);
                    }
                } else {
                    Utils.showToast(QuestionDetailsActivity.this, R.string.favorite_fail);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(QuestionDetailsActivity.this, R.string.favorite_fail);
            }
        });
    }

    /**
     * Runs on every successful response, so each step overwrites or clears what a previous load
     * put into the shared header view.
     */
    private void setupHeaderView(Question question) {
        ImageLoader imageLoader = NetworkRequest.getImageLoader();
        CircleImageView iconView = (CircleImageView) mHeaderView.findViewById(R.id.user_icon);
        String avatar = question.avatar;
        if (!TextUtils.isEmpty(avatar)) {
            String url = Utils.getThumbImageUrl(avatar);
            imageLoader.get(url, ImageLoader.getImageListener(iconView, R.drawable.ic_gdf_gray_small,
                    R.drawable.ic_gdf_gray_small));
        }
        // The tag lets usericonOnClickListener read the question's uid and anonymity flag.
        iconView.setTag(question);
        iconView.setOnClickListener(usericonOnClickListener);
        TextView address_label = (TextView) mHeaderView.findViewById(R.id.address_label);
        // position is trimmed, so it must be non-null; a blank value shows the address_empty text.
        if("".equals(question.position.trim())){
            address_label.setText(R.string.address_empty);
        }else{
            address_label.setText(question.position);
        }
        address_label.setVisibility(View.VISIBLE);
        ((TextView) mHeaderView.findViewById(R.id.user_name)).setText(question.name);
        // 9999 and values of 0 or below show dog_not_added; if the lookup returns an empty name,
        // the previous text stays.
        if(question.family != 9999 && question.family > 0){
            String dogType = Config.getDogTypeName(question.family);
            if(!TextUtils.isEmpty(dogType)){
                ((TextView) mHeaderView.findViewById(R.id.dog_type)).setText(dogType);
            }
        }else{
            ((TextView) mHeaderView.findViewById(R.id.dog_type)).setText(R.string.dog_not_added);
        }

        TextView contentText = ((TextView) mHeaderView.findViewById(R.id.content_text));
        // Lifts any line limit and ellipsis the inflated layout may set, so the whole question
        // text is shown.
        contentText.setMaxLines(Integer.MAX_VALUE);
        contentText.setEllipsize(null);
        contentText.setText(question.content);
        RelativeLayout imageContainer = (RelativeLayout) mHeaderView.findViewById(R.id.image_layout);
        List<String> pics = question.pics;
        if (pics != null && pics.size() > 0) {
            LinearLayout imageLayout = (LinearLayout) mHeaderView.findViewById(R.id.dog_pic_container);
            TextView imageCountText = (TextView) mHeaderView.findViewById(R.id.image_count);
            // Cleared first so that a refresh does not stack a second set of thumbnails.
            imageLayout.removeAllViews();
            int size = pics.size();
            if (size > MAX_IMAGE_COUNT) {
                imageCountText.setText(getString(R.string.image_count_text, size));
                imageCountText.setVisibility(View.VISIBLE);
                size = MAX_IMAGE_COUNT;
            } else {
                imageCountText.setVisibility(View.GONE);
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;
            int screenWidth = metrics.widthPixels;
            // Three square thumbnails share the width minus 44dp; for example, 1080 px at density
            // 3 gives (1080 - 132) / 3 = 316 px each, plus a 10dp right margin.
            int imageWidth = (int) ((screenWidth - density * 44) * 1.0f / 3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth, imageWidth);
            lp.rightMargin = dp2px(10);

            for (int i = 0; i < size; i++) {
                String pid = pics.get(i);
                NetworkImageView imageView = new NetworkImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageUrl(Utils.getThumbImageUrl(pid), imageLoader);
                imageView.setErrorImageResId(R.drawable.error_pic);
                imageView.setDefaultImageResId(R.drawable.error_pic);
                // The picture id and the full list are both passed to the click listener through
                // tags.
                imageView.setTag(pid);
                imageView.setTag(R.id.image_list_tag, pics);
                imageView.setOnClickListener(mImageClickListener);
                imageLayout.addView(imageView, lp);
            }
            imageContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE still keeps the container's layout space, unlike GONE.
            imageContainer.setVisibility(View.INVISIBLE);
        }
        TextView timeText = (TextView) mHeaderView.findViewById(R.id.update_time);
        timeText.setText(Utils.timeSinceNow(this, question.create_time));
        TextView answerCountText = (TextView) mHeaderView.findViewById(R.id.answer_count);
        answerCountText.setText(getString(R.string.question_answer_count, question.reply_num));
		// The header's own answer button is hidden on this screen.
		mHeaderView.findViewById(R.id.btn_answer).setVisibility(View.GONE);
    }

    /**
     * qid is always sent, and uid only when the stored user id is positive. Gson output of type
     * QuestionReplyDoc is delivered to onResponse or onErrorResponse on this activity.
     */
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("qid", String.valueOf(mQuestionId));
        if (Config.getUserId(this) > 0) {
            params.put("uid","" + Config.getUserId(this));
        }
        NetworkRequest.post("http://app.petdoctor.example/question/v4/info", params, QuestionReplyDoc.class, this,
                this);
    }

    @Override
    public void onRefresh() {
        // The adapter must be emptied before the request because onResponse appends replies rather
        // than replacing them.
        mRefreshLayout.setRefreshing(true);
        mListAdapter.clearData();
        request();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts 1 for the header row.
        Reply reply = mListAdapter.getItem(position - 1);
        Bundle extras = new Bundle();
        extras.putLong("question_id", mQuestionId);
        extras.putLong("answer_id", reply.auid);
        extras.putLong("answer_id", reply.auid);
        // Only role 1 replies are serialized to JSON and passed on as doctor_info.
        if (reply.role == 1) {
            Gson builder = new GsonBuilder().create();
            String json = builder.toJson(reply);
            extras.putString("doctor_info", json);
        }
        Intent intent = new Intent(this, ReplyChatActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CODE_REPLY);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(QuestionReplyDoc response) {
        // With no data, only the loading and refresh indicators are cleared.
        if (response != null && response.data != null) {
            QuestionReplyDoc.ChatData data = response.data;
            question = data.question;
            if (question != null) {
                setupHeaderView(question);
            }
            List<Reply> replyList = data.replys;
            if (replyList != null && replyList.size() > 0) {
                mListAdapter.addData(replyList);
            }
			// The asker cannot answer their own question, so the answer area is hidden; other
			// users see "continue" or "answer" text depending on is_answered.
			if(question != null && question.uid == Config.getUserId(QuestionDetailsActivity.this)) {
				findViewById(R.id.answer_layout).setVisibility(View.GONE);
			} else {
				Button answerButton = (Button) findViewById(R.id.btn_answer);
				answerButton.setText(data.is_answered ? R.string.answer_continue
						: R.string.answer_text);
			}
            // A hascollection of 0 means not collected; any other value means collected.
            mFavoriteText =
                    data.hascollection == 0 ? R.drawable.icon_shoucang_title_1
                            : R.drawable.icon_shoucang_title_2;
            titleView.setRightIcon(mFavoriteText);
        }
        // Both indicators are cleared whether or not data arrived.
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Logged-out users open login without a request code, so nothing refreshes afterwards.
     * Logged-in users open the reply screen with their own uid as answer_id.
     */
    public void onAnswerButtonClicked(View view) {
        if (!Config.isLogin(this)) {
			startActivity(new Intent(this, LoginActivity.class));
        }else {
            Bundle extras = new Bundle();
            extras.putLong("question_id", mQuestionId);
            extras.putLong("answer_id", Config.getUserInfo(this).uid);
            Intent intent = new Intent(this, ReplyChatActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, REQUEST_CODE_REPLY);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refresh happens only when the reply screen returns RESULT_CODE_REPLY with non-null
        // data and is_answered set to true.
        if (REQUEST_CODE_REPLY == requestCode && ReplyChatActivity.RESULT_CODE_REPLY == resultCode
                && data != null) {
            boolean isAnswered = data.getBooleanExtra("is_answered", false);
            if (isAnswered) {
                onRefresh();
            }
        }
    }

    /**
     * Opens the asker's profile only when the asker is someone else and the question was not
     * posted with anonymity 1.
     */
    private final View.OnClickListener usericonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            final Question guestInfo = (Question) v.getTag();
            if(guestInfo.uid != Config.getUserId(QuestionDetailsActivity.this) && guestInfo.anonymity != 1){
                it.putExtra("seeuid",guestInfo.uid);
                it.setClass(QuestionDetailsActivity.this, UserInfoActivity.class);
                startActivity(it);
            }
        }
    };

    @Override
    public void onClick(View view) {
        // The footer search uses the question text as the search tag and is ignored until a
        // question has loaded.
        if(view == relatedAskView && question != null) {
            Intent intent = new Intent();
            intent.setClass(this, SearchQstActivity.class);
            intent.putExtra("search_tag", question.content);
            startActivity(intent);
        }
    }
}
