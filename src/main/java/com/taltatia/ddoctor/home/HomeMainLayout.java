/*
 * Home screen view built entirely in code, stacking a background image, a 48dp title bar, the main
 * search area and a bouncing down-arrow button in one FrameLayout. Each clickable child carries an
 * int tag (233–240) as its default tag and an analytics event name under
 * R.id.button_analytics_tag; all of them share this class's onClick, which logs the event and then
 * switches on the int tag to pick the activity to open. Several targets check the login state
 * first and send the user to the third-party login screen with a toast when not signed in. The
 * arrow button instead reports to an OnPaneButtonClickListener, and setMessageCount drives the red
 * badge on the message-center icon.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.MsgCenterActivity;
import com.taltatia.ddoctor.account.SigninActivity;
import com.taltatia.ddoctor.health.HealthActivity;
import com.taltatia.ddoctor.login.thirdpartlogin.LoginWithThirdPartActivity;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.question.QuestionActivity;
import com.taltatia.ddoctor.question.QuestionNewActivity;
import com.taltatia.ddoctor.search.SearchNearActivity;
import com.taltatia.ddoctor.search.SearchNormalOpActivity;
import com.taltatia.ddoctor.search.SearchSearchActivity;
import com.taltatia.ddoctor.utils.Utils;
import com.umeng.analytics.MobclickAgent;

public class HomeMainLayout extends FrameLayout implements View.OnClickListener {
	
	/**
	 * Click tags read back by onClick; every clickable child must carry one of these as an
	 * Integer, since onClick casts the tag to int.
	 */
	private static final int TAG_SIGN_IN = 233;
	private static final int TAG_MSG_CENTER = 234;
	private static final int TAG_SEARCH_BAR = 235;
	private static final int TAG_QUICK_DIAGNOSE = 236;
	
	/**
	 * The four bottom buttons get their tags as TAG_BTN_COUPON plus their index, so these four
	 * values must stay consecutive and in the same order as the arrays in getButtonGroup.
	 */
	private static final int TAG_BTN_COUPON = 237;
	private static final int TAG_BTN_PSYCHICAL = 238;
	private static final int TAG_BTN_HOSPITAL =	239;
	private static final int TAG_BTN_MAINTAIN = 240;
	
	/**
	 * Screen density, read once in init and used by dp2px for every size in this view.
	 */
	private float mDensity;
	
	private OnPaneButtonClickListener mListener;
	
	/**
	 * Badge over the message icon; hidden until setMessageCount gets a nonzero count.
	 */
	private TextView mMsgCountText;
	
	public HomeMainLayout(Context context) {
		super(context);
		init(context);
	}
	
	public HomeMainLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public HomeMainLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Children are added in drawing order, so the background is at the back and the arrow button,
	 * added last, sits on top at the bottom center.
	 */
	private void init(Context context) {
		mDensity = getResources().getDisplayMetrics().density;
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		ImageView bkgImageView = new ImageView(context);
		bkgImageView.setBackgroundResource(R.drawable.home_bkg);
		addView(bkgImageView, lp);
		// Title bar spans the width at 48dp high; the main view below still fills the whole frame
		// and is not offset by it.
		addView(getTitleLayout(context), new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dp2px(48)));
		addView(getMainView(context), lp);
		
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake_y);
		shake.setRepeatMode(Animation.RESTART);
		shake.setRepeatCount(10000);
		LayoutParams lp1 = new LayoutParams(dp2px(48), dp2px(48));
		lp1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		ImageButton imageButton = new ImageButton(context);
		imageButton.setImageResource(R.drawable.down_double_arrow);
		imageButton.setBackgroundColor(Color.TRANSPARENT);
		imageButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener may be unset; taps on the arrow are then ignored.
				if (mListener != null) {
					mListener.onPaneDown();
				}
			}
		});
		imageButton.startAnimation(shake);
		addView(imageButton, lp1);
	}
	
	public void setOnPaneButtonClickListener(OnPaneButtonClickListener listener) {
		mListener = listener;
	}
	
	/**
	 * Builds the title bar: sign-in button on the left, message-center container on the right, and
	 * the badge pinned to the message icon's corner.
	 */
	private RelativeLayout getTitleLayout(Context context) {
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(0xfffefdfc);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dp2px(48), LayoutParams.MATCH_PARENT);
		ImageButton signInButton = new ImageButton(context);
		signInButton.setTag(TAG_SIGN_IN);
		signInButton.setTag(R.id.button_analytics_tag, "event_home_signup");
		signInButton.setBackgroundResource(R.drawable.item_highlight_bkg);
		signInButton.setImageResource(R.drawable.signin_bg);
		signInButton.setOnClickListener(this);
		layout.addView(signInButton, lp);
		
		lp = new RelativeLayout.LayoutParams(dp2px(48), LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		RelativeLayout msgContainer = new RelativeLayout(context);
		msgContainer.setTag(TAG_MSG_CENTER);
		msgContainer.setTag(R.id.button_analytics_tag, "event_home_msg");
		msgContainer.setBackgroundResource(R.drawable.item_highlight_bkg);
		msgContainer.setOnClickListener(this);
		layout.addView(msgContainer, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		// The message icon needs an id so the badge below can align to its top and right edges.
		int msgId = Utils.generateViewId();
		ImageView msgImageView = new ImageView(context);
		msgImageView.setId(msgId);
		msgImageView.setImageResource(R.drawable.msg_center);
		msgContainer.addView(msgImageView, lp);
		
		lp = new RelativeLayout.LayoutParams(dp2px(16), dp2px(16));
		lp.addRule(RelativeLayout.ALIGN_TOP, msgId);
		lp.addRule(RelativeLayout.ALIGN_RIGHT, msgId);
		// Negative margins push the 16dp badge 6dp past the icon's top-right corner so it overlaps
		// the edge.
		lp.topMargin = -dp2px(6);
		lp.rightMargin = -dp2px(6);
		mMsgCountText = Utils.generateTextView(context, "", Color.WHITE, 8);
		mMsgCountText.setGravity(Gravity.CENTER);
		mMsgCountText.setBackgroundResource(R.drawable.msg_red_dot);
		mMsgCountText.setVisibility(View.GONE);
		msgContainer.addView(mMsgCountText, lp);
		
		return layout;
	}
	
	/**
	 * Zero hides the badge; any other count is shown as text, with counts over 99 capped, so 150
	 * displays as 99+.
	 */
	public void setMessageCount(int count) {
		if (count == 0) {
			mMsgCountText.setVisibility(View.GONE);
		} else {
			String text = String.valueOf(count);
			if (count > 99) {
				text = "99+";
			}
			mMsgCountText.setText(text);
			mMsgCountText.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Views without a default tag are ignored; the analytics event is sent before navigation
		// whenever an event name is present.
		if (v.getTag() != null) {
			Context context = getContext();
			int tag = (int) v.getTag();
			Intent intent = new Intent();
			if (v.getTag(R.id.button_analytics_tag) != null) {
				String id = (String) v.getTag(R.id.button_analytics_tag);
				MobclickAgent.onEvent(context, id);
			}
			switch (tag) {
			case TAG_SIGN_IN:
				intent.setClass(context, SigninActivity.class);
				break;
			// Clears the badge and delegates to startMsgCenter, which does its own login check;
			// return skips the shared startActivity below.
			case TAG_MSG_CENTER:
				setMessageCount(0);
				startMsgCenter();
				return;
			case TAG_SEARCH_BAR:
				intent.setClass(context, SearchSearchActivity.class);
				break;
			// Logged-in users with role 1 get QuestionNewActivity, other logged-in users or a
			// missing user record get QuestionActivity, and guests are sent to login with the
			// new-task flag set.
			case TAG_QUICK_DIAGNOSE:
				if (Config.isLogin(context)) {
					UserInfo user = Config.getUserInfo(context);
					if (user != null) {
						intent.setClass(context, 
								user.role == 1 ? QuestionNewActivity.class : QuestionActivity.class);
					} else {
						intent.setClass(context, QuestionActivity.class);
					}
				} else {
					Utils.showToast(context, R.string.login_guide_tip);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context, LoginWithThirdPartActivity.class);
				}
				break;
			case TAG_BTN_COUPON:
				if (Config.isLogin(context)) {
					intent.setClass(context, HealthActivity.class);
				} else {
					Utils.showToast(context, R.string.login_guide_tip);
					intent.setClass(context, LoginWithThirdPartActivity.class);
				}
				break;
			case TAG_BTN_HOSPITAL:
				intent.setClass(context, SearchNearActivity.class);
				break;
			case TAG_BTN_MAINTAIN:
				intent.setClass(context, SearchNormalOpActivity.class);
				// Both encyclopedia buttons open the same search activity, told apart only by the
				// WikiType ordinal in the wiky extra.
				intent.putExtra("wiky", WikiType.MAINTAIN.ordinal());
				break;
			case TAG_BTN_PSYCHICAL:
				intent.setClass(context, SearchNormalOpActivity.class);
				intent.putExtra("wiky", WikiType.PHY.ordinal());
				break;
			default:
				break;
			}
			context.startActivity(intent);
		}
	}
	
	/**
	 * Opens the message center when logged in; otherwise shows the login tip and opens the
	 * third-party login screen.
	 */
	private void startMsgCenter() {
		Context context = getContext();
		Intent intent = new Intent();
		if (Config.isLogin(context)) {
			intent.setClass(context, MsgCenterActivity.class);
		} else {
			Utils.showToast(context, R.string.login_guide_tip);
			intent.setClass(context, LoginWithThirdPartActivity.class);
		}
		context.startActivity(intent);
	}
	
	/**
	 * Lays out the main area around the search bar: the bar is centered vertically with 15dp side
	 * margins, the quick-diagnose button sits 36dp above it, and the button row starts 20dp below
	 * it.
	 */
	private RelativeLayout getMainView(Context context) {
		RelativeLayout layout = new RelativeLayout(context);
		// The search bar gets a generated id because both other children position themselves
		// relative to it.
		int searchId = Utils.generateViewId();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(40));
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.leftMargin = lp.rightMargin = dp2px(15);
		TextView searchBar = getSearchTextView(context);
		searchBar.setId(searchId);
		layout.addView(searchBar, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ABOVE, searchId);
		lp.bottomMargin = dp2px(36);
		ImageButton quickDiagnoseButton = new ImageButton(context);
		quickDiagnoseButton.setTag(TAG_QUICK_DIAGNOSE);
		quickDiagnoseButton.setTag(R.id.button_analytics_tag, "event_home_ask");
		quickDiagnoseButton.setImageResource(R.drawable.quik_diagnose);
		quickDiagnoseButton.setBackgroundColor(Color.TRANSPARENT);
		quickDiagnoseButton.setOnClickListener(this);
		layout.addView(quickDiagnoseButton, lp);
		
		lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.BELOW, searchId);
		lp.setMargins(dp2px(15), dp2px(20), dp2px(15), 0);
		layout.addView(getButtonGroup(context), lp);
		
		return layout;
	}
	
	private TextView getSearchTextView(Context context) {
		// The passed color is then overridden to white on the next lines; the left drawable is the
		// search icon with 12dp gap and 8dp left padding.
		TextView textView = Utils.generateTextView(context, R.string.keyword_tips, 0xff00949e, 15);
		textView.setTag(TAG_SEARCH_BAR);
		textView.setTag(R.id.button_analytics_tag, "event_home_search");
		textView.setTextColor(Color.WHITE);
		textView.setBackgroundResource(R.drawable.search_frame);
		textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_main_search, 0, 0, 0);
		textView.setCompoundDrawablePadding(dp2px(12));
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(dp2px(8), 0, 0, 0);
		textView.setOnClickListener(this);
		return textView;
	}
	
	/**
	 * Builds one row of four equal buttons from three parallel arrays indexed together: title,
	 * analytics event name and top icon.
	 */
	private LinearLayout getButtonGroup(Context context) {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		int[] titles = {R.string.coupons, R.string.actions, R.string.hospital, R.string.raise};
		String[] anis = {"event_home_health_check", "event_home_xingweixinli", 
				"event_home_hospital", "event_home_yanghu"};
		int[] ids = {R.drawable.home_health_check, R.drawable.home_psychical,                               
		            R.drawable.home_hospital, R.drawable.home_maintain};
		int length = titles.length;
		// Weight sum equals the button count and each button has weight 1 with zero width, so each
		// takes a quarter of the row.
		container.setWeightSum(length);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		lp.weight = 1;
		
		for (int i = 0; i < length; i++) {
			TextView textView = Utils.generateTextView(context, titles[i], 0xff02bcc7, 15);
			// Index 0 becomes 237 (coupon), 1 becomes 238 (psychical), 2 becomes 239 (hospital)
			// and 3 becomes 240 (maintain), matching the switch in onClick.
			textView.setTag(i + TAG_BTN_COUPON);
			textView.setTag(R.id.button_analytics_tag,  anis[i]);
			textView.setTextColor(Color.WHITE);
			textView.setCompoundDrawablesWithIntrinsicBounds(0, ids[i], 0, 0);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);
			textView.setOnClickListener(this);
			container.addView(textView, lp);
		}
		return container;
	}
	
	/**
	 * Converts dp to pixels rounding to the nearest pixel; at density 1.5, 15dp gives 22.5 plus
	 * 0.5, truncated to 23.
	 */
	private int dp2px(int d) {
		return (int) (d * mDensity + 0.5f);
	}
}
