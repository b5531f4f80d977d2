/*
 * Shows another user's profile page, chosen by the "seeuid" intent extra. onCreate binds the
 * views, reads that id, then posts one request carrying it and the viewer's id; this activity is
 * its own callback for the reply. onResponse fills either an expert panel or plain-user fields,
 * then the follow label, the counters and a row of dog cards. hasfollowed is shared between the
 * reply, the follow button and the two follow requests, which pick between add and cancel and
 * update it on success. Scrolling fades in a title bar whose background starts fully transparent.
 */
package com.taltatia.ddoctor.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.DailyTaskActivity;
import com.taltatia.ddoctor.activity.ColletionArticleActivity;
import com.taltatia.ddoctor.activity.MyCollectionPostActivity;
import com.taltatia.ddoctor.activity.MyColletionHpActivity;
import com.taltatia.ddoctor.activity.MyColletionJizhActivity;
import com.taltatia.ddoctor.activity.MyFansFollowActivity;
import com.taltatia.ddoctor.activity.MyJizhenActivity;
import com.taltatia.ddoctor.activity.MyPostActivity;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.user.model.DogListModel;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.taltatia.ddoctor.view.widget.MyScrollView;
import com.taltatia.ddoctor.view.widget.MyScrollView.OnScrollListener;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the typed Listener and ErrorListener itself, so passing this twice in request()
 * routes the profile reply to onResponse and failures to onErrorResponse below.
 */
public class UserInfoActivity extends BaseActivity implements OnScrollListener,
		android.view.View.OnClickListener, Listener<DogListModel>, ErrorListener {
	// 他人的name
	private TextView titleName;
	/**
	 * Shown and hidden together with titleName by onScroll as the header scrolls past the
	 * threshold.
	 */
	private View titleLine;
	private RelativeLayout mTitleLayout;
	private CircleImageView mUserView;
	private View mDogItem;
	private TextView mUserNameView, mUserAddrView, mUserPosiView;
	private ImageView mUserSexView, mUserRoleView, mUserRateView;
	private TextView mWorkNumView, mPositionView, mLocationView,
			mIntroductionView, mGdRateView;
	private TextView mRate5View, mRate4View, mRate3View, mRate2View, mRate1View;
	private TextView mFollowNumView, mFansNumView, mScoreNumView;
	private TextView mJizhenText, mPostText;
	private TextView mColletionJiZhText, mColletionTopicText, mColletionPsText,
			mColletionHsText, mMyProfileText, mMyCutePicText;
	/**
	 * Its text mirrors hasfollowed, and onScroll switches its color between red and white with the
	 * title bar.
	 */
	private BaseTextView mFollowView;
	private LinearLayout mCmmtLayout, mProfileCmmtLayout, mUserHeader, mProfileLayout, mDogLayout;
	private ImageView mProfileView, mCommentView, mBackImageView;// 以下箭头
	private ImageView mJiantouLView, mJiantouRView, mLView, mRView;// 三个狗箭头
	/**
	 * Expand flags for the profile and comment panels, flipped on each tap; showcmmt starts false,
	 * so the first tap opens comments, while experts start with showprofile true, so the first tap
	 * collapses the profile.
	 */
	private boolean showprofile, showcmmt;
	private Context mContext;
	/**
	 * Id of the profile being viewed, read from the intent in initViews; -1 when the extra is
	 * absent, and sent to the server as-is.
	 */
	private long seeUid;
	private int hasfollowed; //== 1 已经关注该用户 ==0 没关注
	/**
	 * Holds the user part of the latest successful reply; it is assigned in onResponse before any
	 * field of it is read.
	 */
	private DogListModel.User userData;
	/**
	 * Mutated copy of the title bar background whose alpha onScroll drives; it starts at 0, so the
	 * bar is transparent over the header.
	 */
	private Drawable bkgDr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		initViews();

		// request() reads seeUid and mContext, which initViews assigns, so this call must stay
		// after initViews.
		request();
	}

	public void request() {
		// The server gets both ids: seeuid picks the profile, and uid is the signed-in viewer,
		// which the reply's hasfollowed flag depends on.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("seeuid", "" + seeUid);
		params.put("uid", ""+Config.getUserId(mContext));
		NetworkRequest.post("http://api.pethealth.example/user/v3/doglist",
				params, DogListModel.class,
				this, this);

	}

	private void initViews() {
		mTitleLayout = (RelativeLayout) findViewById(R.id.userinfo_title);
		titleName = (TextView) mTitleLayout
				.findViewById(R.id.myself_title_name);
		// mutate() gives this view its own drawable state, so setting alpha here and in onScroll
		// does not change other views built from the same background resource.
		bkgDr = mTitleLayout.getBackground().mutate();
		bkgDr.setAlpha(0);

		MyScrollView MyScroll = (MyScrollView) findViewById(R.id.myscroll_layout);
		MyScroll.setOnScrollListener(this);
		mUserHeader = (LinearLayout) findViewById(R.id.user_info_header);
		titleLine = mTitleLayout.findViewById(R.id.title_line);
		mBackImageView = (ImageView) mTitleLayout.findViewById(R.id.left_button);
		mFollowView = (BaseTextView) findViewById(R.id.right_button);
		mFollowView.setOnClickListener(this);
		// mContext is set only here, so it is null until initViews reaches this line; everything
		// that uses it runs later.
		mUserHeader = (LinearLayout) findViewById(R.id.user_info_header);
		mContext = this;
		Intent it = getIntent();
		// The default of -1 stands for a missing extra; the value is never checked before use.
		seeUid = it.getLongExtra("seeuid", -1);
		mLView=(ImageView)findViewById(R.id.left_view);
		mRView=(ImageView)findViewById(R.id.right_view);
		mJiantouLView = (ImageView) findViewById(R.id.icon_jiantou_left);
		mJiantouRView = (ImageView) findViewById(R.id.icon_jiantou_right);

		mJizhenText = (TextView) findViewById(R.id.my_jizhen_text);

		mPostText = (TextView) findViewById(R.id.my_post_text);
		mColletionJiZhText = (TextView) findViewById(R.id.collection_jizhen_text);
		mColletionPsText = (TextView) findViewById(R.id.collection_post_text);
		mColletionHsText = (TextView) findViewById(R.id.collection_hospital_text);
		mColletionTopicText = (TextView) findViewById(R.id.collection_topic_text);
		mMyCutePicText=(TextView)findViewById(R.id.my_cutepic_text);
		// The section labels are fixed for every viewed user; only the post and emergency labels
		// change, in onResponse, by user type.
		mMyCutePicText.setText("Ta的萌图");
		mMyProfileText = (TextView) findViewById(R.id.myself_profile_text);
		mMyProfileText.setText("专家简介");
		mColletionJiZhText.setText("Ta收藏的急诊");
		mColletionPsText.setText("Ta收藏的帖子");
		mColletionHsText.setText("Ta收藏的医院");
		mColletionTopicText.setText("Ta收藏的文章");
		mUserView = (CircleImageView) findViewById(R.id.usericon);
		// The avatar gets its own click listener, so it never reaches this activity's onClick
		// switch.
		mUserView.setOnClickListener(new ImageClickedListener(
				UserInfoActivity.this));
		mUserNameView = (TextView) findViewById(R.id.username);
		mUserSexView = (ImageView) findViewById(R.id.usersex);
		mUserRoleView = (ImageView) findViewById(R.id.user_role);
		mUserRateView = (ImageView) findViewById(R.id.user_rate);
		mUserAddrView = (TextView) findViewById(R.id.useraddress);
		mUserPosiView = (TextView) findViewById(R.id.userposition);
		// Each layout registered with this listener must have a matching case in onClick; an id
		// with no case does nothing when tapped.
		findViewById(R.id.follow_layout).setOnClickListener(this);
		mFollowNumView = (TextView) findViewById(R.id.follow_num);
		findViewById(R.id.fans_layout).setOnClickListener(this);
		mFansNumView = (TextView) findViewById(R.id.fans_num);
		findViewById(R.id.integral_layout).setOnClickListener(this);
		mScoreNumView = (TextView) findViewById(R.id.score_num);

		findViewById(R.id.my_jizhen).setOnClickListener(this);
		findViewById(R.id.my_post).setOnClickListener(this);
		findViewById(R.id.my_cutepic).setOnClickListener(this);
		findViewById(R.id.collection_jizhen).setOnClickListener(this);
		findViewById(R.id.collection_post).setOnClickListener(this);
		findViewById(R.id.collection_hospital).setOnClickListener(this);
		findViewById(R.id.collection_topic_layout).setOnClickListener(this);

		mDogLayout = (LinearLayout) findViewById(R.id.my_dog_layout);

		mProfileCmmtLayout = (LinearLayout) findViewById(R.id.myself_profile);
		mProfileLayout = (LinearLayout) findViewById(R.id.profil_view);
		mCmmtLayout = (LinearLayout) findViewById(R.id.comment_view);
		mProfileView = (ImageView) findViewById(R.id.icon_jiantou_dnew);
		mCommentView = (ImageView) findViewById(R.id.icon_jiantou_new);
		findViewById(R.id.icon_myself_comment).setOnClickListener(this);
		findViewById(R.id.icon_myself_profile).setOnClickListener(this);

		mWorkNumView = (TextView) findViewById(R.id.work_life);
		mPositionView = (TextView) findViewById(R.id.position_text);
		mLocationView = (TextView) findViewById(R.id.location_text);
		mIntroductionView = (TextView) findViewById(R.id.introduction_text);
		mGdRateView = (TextView) findViewById(R.id.good_rate);
		mRate5View = (TextView) findViewById(R.id.rate_5);
		mRate4View = (TextView) findViewById(R.id.rate_4);
		mRate3View = (TextView) findViewById(R.id.rate_3);
		mRate2View = (TextView) findViewById(R.id.rate_2);
		mRate1View = (TextView) findViewById(R.id.rate_1);
	}

	@SuppressLint("NewApi")
	@Override
	public void onResponse(DogListModel response) {
		// A null reply or a non-zero errNo leaves every view as it was and only shows the error
		// toast.
		if (response != null) {
			if (response.errNo == 0) {
				DogListModel.MySelfData data = response.data;
				userData = data.user;
				ExpertInfo expertData = data.expert;
				// A null expert object marks an ordinary user: the expert panel, role, rate and
				// position views are hidden, and the address falls back to a placeholder when
				// position is null or empty.
				if (expertData == null) { // 普通用户
					mPostText.setText("Ta的帖子");
					mJizhenText.setText("Ta的急诊");
					mProfileCmmtLayout.setVisibility(View.GONE);
					mUserNameView.setText(userData.name);
					titleName.setText(userData.name);
					mUserRoleView.setVisibility(View.GONE);
					mUserRateView.setVisibility(View.GONE);
					mUserPosiView.setVisibility(View.GONE);
					if (userData.position != null
							&& !userData.position.isEmpty()) {
						mUserAddrView.setText(userData.position);
					} else {
						mUserAddrView.setText("暂无地址");
					}
				} else { // 专家
					mPostText.setText("该专家的帖子");
					mJizhenText.setText("该专家的急诊");
					// Experts open with the profile panel expanded and the up arrow, matching
					// showprofile = true for the first toggle in onClick.
					showprofile = true;
					mProfileLayout.setVisibility(View.VISIBLE);
					mProfileView.setImageResource(R.drawable.icon_jiantou_upnew);
					mProfileCmmtLayout.setVisibility(View.VISIBLE);
					mUserRoleView.setVisibility(View.VISIBLE);
					mUserRateView.setVisibility(View.VISIBLE);
					mUserPosiView.setVisibility(View.VISIBLE);
					
					mUserNameView.setText(expertData.rname);
					titleName.setText(expertData.rname);
					mWorkNumView.setText(expertData.workyears);
					mPositionView.setText(expertData.position);
					mUserPosiView.setText(expertData.position);
					mLocationView.setText(expertData.location);
					mIntroductionView.setText(expertData.introduction);
					// expert_type picks the role badge: 0 and any unknown value give the doctor
					// icon, and 1, 2 and 3 give the three other role icons.
					switch (expertData.expert_type) {
					case 0:
						mUserRoleView.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.ic_doctor));
						break;
					case 1:
						mUserRoleView.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.icon_xunlianshi));
						break;
					case 2:
						mUserRoleView.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.icon_meirongshi));
						break;
					case 3:
						mUserRoleView.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.icon_yingyangshi));
						break;
					default:
						mUserRoleView.setImageDrawable(mContext.getResources()
								.getDrawable(R.drawable.ic_doctor));
						break;
					}
					// The rate is truncated to int before matching, so 4.7 shows rate_04; values
					// below 1 or above 5 leave the badge as it was.
					switch ((int) expertData.rate) {
					case 1:
						mUserRateView
								.setImageDrawable(mContext.getResources()
										.getDrawable(R.drawable.rate_01));
						break;
					case 2:
						mUserRateView
								.setImageDrawable(mContext.getResources()
										.getDrawable(R.drawable.rate_02));
						break;
					case 3:
						mUserRateView
								.setImageDrawable(mContext.getResources()
										.getDrawable(R.drawable.rate_03));
						break;
					case 4:
						mUserRateView
								.setImageDrawable(mContext.getResources()
										.getDrawable(R.drawable.rate_04));
						break;
					case 5:
						mUserRateView
								.setImageDrawable(mContext.getResources()
										.getDrawable(R.drawable.rate_05));
						break;

					default:
						break;
					}
					
					// For experts the header address shows the location text, or a placeholder
					// when it is empty.
					if(expertData.location.isEmpty()){
						mUserAddrView.setText("暂无信息");
					}else{
						mUserAddrView.setText(expertData.location);
					}
					mGdRateView.setText(expertData.goodpercet);
					mRate5View.setText(expertData.rate5);
					mRate4View.setText(expertData.rate4);
					mRate3View.setText(expertData.rate3);
					mRate2View.setText(expertData.rate2);
					mRate1View.setText(expertData.rate1);
					mUserRoleView.setVisibility(View.VISIBLE);
					mUserRateView.setVisibility(View.VISIBLE);
					mUserPosiView.setVisibility(View.VISIBLE);
				}

				// The avatar URL is stored as the view's tag, and the gray placeholder is used
				// both while loading and on load failure.
				mUserView.setTag(userData.avatar);
				NetworkRequest.getImageLoader().get(
						userData.avatar,
						ImageLoader.getImageListener(mUserView,
								R.drawable.ic_gdf_gray_small,
								R.drawable.ic_gdf_gray_small));

				// Stored for onClick: 1 means the viewer already follows this user and 0 means
				// not; the button label is set from it.
				hasfollowed = data.hasfollowed;
				if(hasfollowed == 1){
					mFollowView.setText("取消关注");//已经被关注了的
				}else{
					mFollowView.setText("关注Ta");//未关注的提示关注
				}
				
				// Only sex == 2 selects the female icon; every other value, including 0 or
				// missing, shows the male icon.
				if (userData.sex == 2) {
					mUserSexView.setImageResource(R.drawable.femail_icon);
				} else {
					mUserSexView.setImageResource(R.drawable.mail_icon);
				}

				mFollowNumView.setText(userData.followNum+"");
				mFansNumView.setText(userData.fansNum+"");
				mScoreNumView.setText(userData.score+"");

				// With no dogs the header swaps to another background and the whole dog section is
				// hidden instead.
				if (data.dogs != null && data.dogs.size() > 0) {

					// 初始化狗LinearLayout的LayoutParams
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					// 为居中时添加 在LinearLayout的LayoutParams上
					LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);

					// Used only when there are more than three dogs, to re-anchor the dog
					// container as a vertically centered, left-offset strip.
					FrameLayout.LayoutParams flp = new android.widget.FrameLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

					// Clears cards from any earlier reply so the loop below does not add
					// duplicates.
					mDogLayout.removeAllViews();
					for (int i = 0; i < data.dogs.size(); i++) {
						mDogItem = View.inflate(mContext,
								R.layout.dog_layout_item, null);
						TextView dog_name = (TextView) mDogItem
								.findViewById(R.id.dog_name);
						if (data.dogs.get(i).name != null
								&& !data.dogs.get(i).name.isEmpty()) {
							dog_name.setText(data.dogs.get(i).name);
						}

						// The birthday is in seconds and is scaled to milliseconds; the age uses
						// whole months, e.g. 8 months shows as months, while 30 months gives 30 /
						// 12 = 2.5 formatted as "2.50" with the years suffix.
						Date birthday = new Date(data.dogs.get(i).birthday * 1000L);
						Date curentday = new Date(System.currentTimeMillis());
						DecimalFormat df = new DecimalFormat("0.00");
						String yeardStr;
						int mouthdiff = MyDateUtils.getMonthDiff(birthday,
								curentday);
						if (mouthdiff < 12) { // 小于12月，显示月数
							yeardStr = mouthdiff + "个月";
						} else {
							yeardStr = df.format((float) mouthdiff / 12) + "岁";
						}

						TextView dog_age = (TextView) mDogItem
								.findViewById(R.id.dog_age);
						dog_age.setText(yeardStr);

						CircleImageView dog_icon = (CircleImageView) mDogItem
								.findViewById(R.id.dog_icon);
						String avatarUrl = Utils.getThumbImageUrl(data.dogs
								.get(i).avatar);
						NetworkRequest.getImageLoader().get(
								avatarUrl,
								ImageLoader
										.getImageListener(dog_icon,
												R.drawable.ic_gdf_gray_small,
												R.drawable.ic_gdf_gray_small));
						// 点击查看狗的资料
						mDogItem.setTag(R.id.dog_tag, data.dogs.get(i));

						// The tap reads the dog from the view tag instead of the loop index, so
						// each card opens its own dog; DogSetActivity is flagged as opened from
						// another user.
						mDogItem.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								DogListModel.Dog Item = (DogListModel.Dog) v.getTag(R.id.dog_tag);
								Intent it = new Intent();
								it.putExtra("dogitem", Item);
								it.putExtra("fromOtherUser", true);
								it.setClass(mContext, DogSetActivity.class);
								// Started with request code 300, but onActivityResult only calls
								// super, so nothing here refreshes when it returns.
								startActivityForResult(it, 300);
							}
						});

						// Layout depends on the count: one dog uses margin-free params, two get
						// 35dp/40dp side margins, three get 30dp on both sides, and the scroll
						// arrows are hidden; lp is shared, so every card gets the same margins.
						if (data.dogs.size() <= 3) {
							if (data.dogs.size() == 1) {
								mDogLayout.addView(mDogItem,lp1);
							} else if (data.dogs.size() == 2) {
								lp.setMargins(Utils.dp2px(35), 0,
										Utils.dp2px(40), 0);
								mDogLayout.addView(mDogItem, lp);
							} else if (data.dogs.size() == 3) {
								lp.setMargins(Utils.dp2px(30), 0,
										Utils.dp2px(30), 0);
								mDogLayout.addView(mDogItem, lp);
							}
							mJiantouLView.setVisibility(View.GONE);
							mJiantouRView.setVisibility(View.GONE);
							mRView.setVisibility(View.GONE);
							mLView.setVisibility(View.GONE);
						} else { // 大于3个水平滚动
							// With more than three dogs each card gets right padding of 10% of the
							// window width, 14% for the last one; e.g. on a 1080px-wide window
							// that is 108px, and 151px for the last.
							flp.gravity = Gravity.CENTER_VERTICAL;
							flp.setMargins(Utils.dp2px(30), 0, 0, 0);
							mDogLayout.setLayoutParams(flp);

							if(i == (data.dogs.size() -1)){
									mDogItem.setPadding(0,0, (int) (Utils.getWindowWidth(mContext) * 0.14), 0);
							} else {
								mDogItem.setPadding(0,0, (int) (Utils.getWindowWidth(mContext) * 0.1), 0);
							}
							
							mDogLayout.addView(mDogItem, lp);
							mJiantouLView.setVisibility(View.VISIBLE);
							mJiantouRView.setVisibility(View.VISIBLE);
						}
					}
				} else{ // 一只也没有，蛋疼
					// Reached when dogs is null or empty.
					mUserHeader.setBackgroundResource(R.drawable.icon_myself_bkg1);
					findViewById(R.id.dog_layout).setVisibility(View.GONE);
				}

			} else {
				Utils.showToast(mContext, "服务器返回错误～");
			}
		} else {
			Utils.showToast(mContext, "服务器返回错误～");
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Any network or parse failure of the profile request leaves the page unfilled and only
		// shows the error toast.
		Utils.showToast(mContext, "服务器返回错误～");

	}

	@Override
	public void onClick(View v) {
		// Every target screen gets seeuid, so the lists open on the viewed user rather than the
		// viewer.
		Intent it = new Intent();
		it.putExtra("seeuid", seeUid);
		switch (v.getId()) {
		case R.id.right_button: // 关注
			// Only the exact values 0 and 1 trigger a request; before a successful reply
			// hasfollowed is 0, so a tap then sends a follow-add.
			if(hasfollowed == 0){
				requestAddFollow();
			}else if(hasfollowed == 1){
				requestDelFollow();
			}
			break;
		case R.id.collection_jizhen:
			it.setClass(mContext, MyColletionJizhActivity.class);
			startActivity(it);
			break;
		case R.id.collection_post:
			it.setClass(mContext, MyCollectionPostActivity.class);
			startActivity(it);
			break;
		case R.id.collection_hospital:
			it.setClass(mContext, MyColletionHpActivity.class);
			startActivity(it);
			break;
		case R.id.collection_topic_layout:
			// Both this case and integral_layout pass from = 400 to their screens along with
			// seeuid.
			it.putExtra("from", 400);
			it.setClass(mContext, ColletionArticleActivity.class);
			startActivity(it);
			break;
		case R.id.follow_layout:
			it.setClass(mContext, MyFansFollowActivity.class);
			startActivity(it);
			break;
		case R.id.fans_layout:
			// Followers and fans open the same screen; index 1 is added only for fans, while the
			// follow list sends no index.
			it.putExtra("index", 1);
			it.setClass(mContext, MyFansFollowActivity.class);
			startActivity(it);
			break;
		case R.id.integral_layout:
			it.putExtra("from", 400);
			it.setClass(mContext, DailyTaskActivity.class);
			startActivity(it);
			break;
		case R.id.icon_myself_profile:
			// Each tap flips the flag, then shows or hides the panel and swaps the arrow between
			// up and down icons.
			showprofile = !showprofile;
			if (showprofile) {
				mProfileLayout.setVisibility(View.VISIBLE);
				mProfileView
						.setImageResource(R.drawable.icon_jiantou_upnew);
			} else {
				mProfileLayout.setVisibility(View.GONE);
				mProfileView
						.setImageResource(R.drawable.icon_jiantou_dnew);
			}
			break;
		case R.id.icon_myself_comment:
			showcmmt = !showcmmt;
			if (showcmmt) {
				mCmmtLayout.setVisibility(View.VISIBLE);
				mCommentView
						.setImageResource(R.drawable.icon_jiantou_upnew);
			} else {
				mCmmtLayout.setVisibility(View.GONE);
				mCommentView
						.setImageResource(R.drawable.icon_jiantou_dnew);
			}
			break;
		case R.id.my_jizhen:
			it.setClass(mContext, MyJizhenActivity.class);
			startActivity(it);
			break;
		case R.id.my_post:
			it.setClass(mContext, MyPostActivity.class);
			startActivity(it);
			break;
		case R.id.my_cutepic:
			it.setClass(mContext, MyCutePicActivity.class);
			startActivity(it);
			break;
		}
	}

	/**
	 * 关注
	 */
	public void requestAddFollow() {
		// Without a login the method shows a hint, opens the login screen and returns before
		// sending anything; hasfollowed stays unchanged.
		if (!Config.isLogin(this)) {
			Intent intent = new Intent();
			Utils.showToast(this, R.string.login_guide_tip);
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			return;
		}
		/*
		 * fuid：被关注者id DUID：请求用户凭证
		 */
		HashMap<String, String> params = new HashMap<String, String>();
		// fuid is the viewed user and DUID the viewer's token; the reply is read as raw JSON
		// rather than a model class.
		params.put("fuid", ""+seeUid);
		params.put("DUID", Config.getUserToken(mContext));
		NetworkRequest.post("https://api.pethealth.example/user/v1/followadd", params,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							int errorNo = jsonObject.getInt("errNo");
							String errstr = jsonObject.getString("errstr");
							// Only errNo 0 flips the label and sets hasfollowed to 1; otherwise
							// the server's errstr is shown and the state is kept, so another tap
							// retries the add.
							if (errorNo == 0) {
								mFollowView.setText("取消关注");
								hasfollowed = 1;
							} else {
								Utils.showToast(mContext, errstr);
							}
						} catch (JSONException e) {
							// A reply missing errNo or errstr, or one that is not JSON, also lands
							// here, so nothing in the UI changes.
							e.printStackTrace();
							Utils.showToast(mContext, "服务器数据返回解析错误");
						}

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures keep hasfollowed as it was, so the button still matches
						// the last confirmed state.
						Utils.showToast(mContext, "解析出错");

					}
				});
	}
	
	/**
	 * 取消关注
	 */
	public void requestDelFollow() {
		// Same login guard as requestAddFollow: without a login it redirects and returns before
		// any request.
		if (!Config.isLogin(this)) {
			Intent intent = new Intent();
			Utils.showToast(this, R.string.login_guide_tip);
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			return;
		}
		/*
		 * fuid：被关注者id DUID：请求用户凭证
		 */
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("fuid", ""+seeUid);
		params.put("DUID", Config.getUserToken(mContext));
		NetworkRequest.post("https://api.pethealth.example/user/v1/followcancel", params,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(response);
							int errorNo = jsonObject.getInt("errNo");
							String errstr = jsonObject.getString("errstr");
							if (errorNo == 0) {
								// On success hasfollowed returns to 0, so the next tap on the
								// button sends a follow-add again.
								hasfollowed = 0;
								mFollowView.setText("关注Ta");
							} else {
								Utils.showToast(mContext, errstr);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Utils.showToast(mContext, "服务器数据返回解析错误");
						}

					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Utils.showToast(mContext, "解析出错");

					}
				});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No request code is handled here, including 300 from the dog cards.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressLint("NewApi")
	@Override
	public void onScroll(int scrollY) {
		// Past 190dp of scroll the title bar shows: dark back icon, red follow text, and a visible
		// title and divider line.
		if(scrollY > Utils.dp2px(190)){
			// alpha = scrollY / 300dp, capped at 1: at 240dp it is 0.8, giving 204 of 255, and
			// from 300dp on it is 255; just past 190dp it is already about 0.63, roughly 161.
			float alpha = (float) scrollY / Utils.dp2px(300);
			if(alpha > 1.0){
				alpha = 1.0f;
			}
			bkgDr.setAlpha((int)(alpha * 255));
			
			mBackImageView.setImageResource(R.drawable.icon_back);
			 mFollowView.setTextColor(getResources().getColor(R.color.master_red_color));
			 
			 titleLine.setVisibility(View.VISIBLE);
			 titleName.setVisibility(View.VISIBLE);
			
		}else if(scrollY < Utils.dp2px(300)){
			// This branch runs only when scrollY is at most 190dp, so num is zero or below and
			// alpha ends at 0, keeping the bar transparent with white icons and a hidden title.
			int num = scrollY - Utils.dp2px(190);
			 float alpha = (float) num / Utils.dp2px(110);
			 if(num < 0){
			 	alpha = 0;
			 }
			 bkgDr.setAlpha((int)(alpha * 255));
			 
			mFollowView.setTextColor(getResources().getColor(R.color.master_white_color));
			
			 mBackImageView.setImageResource(R.drawable.icon_back_white);
			 
			 titleLine.setVisibility(View.INVISIBLE);
			 titleName.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Up and down scroll callbacks are required by OnScrollListener but do nothing; only onScroll
	 * drives the title bar.
	 */
	@Override
	public void onScrollUp() {

	}

	@Override
	public void onScrollDown() {

	}
}
