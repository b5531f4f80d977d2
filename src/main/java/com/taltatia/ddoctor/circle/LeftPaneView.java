/*
 * Builds a vertical side menu entirely in code, with one-pixel dividers between sections. It holds
 * a header with an avatar and name, a row with post and reply counts, and two menu entries. init
 * creates the views and then calls refreshUserInfo, which fills the avatar, name and counts from
 * Config according to login state. refreshUserInfo finds the count labels by string tag, so it
 * relies on getNumbersView having run first. Tapping the avatar opens UserPageActivity, and
 * tapping a count opens MyPostActivity, but only when logged in. Tapping a menu entry forwards its
 * integer tag to the OnMenuClickedListener.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

public class LeftPaneView extends LinearLayout implements View.OnClickListener {
	/**
	 * Set in init before the first dp2px call; dp2px would return 0 until then.
	 */
	private float mDensity;
	private OnMenuClickedListener mListener;
	private CircleImageView mImageVew;
	private TextView mNameLabel;

	/**
	 * Integer tags on the two count cells, read back to choose which list MyPostActivity shows.
	 */
	private static final int VIEW_TAG_POST = 202;
	private static final int VIEW_TAG_REPLY = 203;

	/**
	 * Appended to TEXT_TAG to form the string tags "text_tag200" and "text_tag201" on the count
	 * labels. Because they are Strings, findViewWithTag never matches the Integer-tagged cells.
	 */
	private static final int TEXT_TAG_POST = 200;
	private static final int TEXT_TAG_REPLY = 201;

	private static final String TEXT_TAG = "text_tag";

	public LeftPaneView(Context context) {
		super(context);
		init();
	}

	public LeftPaneView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化布局
	 */
	private void init() {
		setBackgroundColor(getResources().getColor(R.color.white));
		setOrientation(LinearLayout.VERTICAL);
		mDensity = getResources().getDisplayMetrics().density;

		final Context context = getContext();

		// Height of 1 px makes the divider a hairline.
		LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);

		View itemView = getDividerView();
		addView(itemView, lp0);

		RelativeLayout infos = new RelativeLayout(context);
		infos.setPadding(dp2px(15), dp2px(25), dp2px(15), dp2px(15));
		addView(infos, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		RelativeLayout.LayoutParams ivlp = new RelativeLayout.LayoutParams(
				dp2px(50), dp2px(50));
		ivlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		int imageViewId = Utils.generateViewId();

		mImageVew = new CircleImageView(context);
		mImageVew.setId(imageViewId);
		mImageVew.setOnClickListener(mImageViewClickListener);
		infos.addView(mImageVew, ivlp);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = dp2px(10);
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		lp.addRule(RelativeLayout.RIGHT_OF, imageViewId);

		mNameLabel = Utils.generateTextView(context, "", 0xff333333, 15f);
		infos.addView(mNameLabel, lp);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		itemView = getDividerView();
		addView(itemView, lp2);

		int height = dp2px(64);
		itemView = getNumbersView(context);
		addView(itemView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, height));

		itemView = getDividerView();
		addView(itemView, lp2);

		final int[] itemIds = new int[] { R.string.add_circle,
				R.string.contacts };

		final int[] drawableIds = new int[] { R.drawable.ic_add,
				R.drawable.ic_people };

		// Passed unchanged to OnMenuClickedListener.onMenuClicked when the matching entry is
		// tapped: 112 for add circle, 114 for contacts.
		final int[] tags = new int[] { 112, 114 };

		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp2px(45));

		for (int i = 0; i < itemIds.length; i++) {
			String text = getResources().getString(itemIds[i]);
			TextView item = getItemView(context, drawableIds[i], text);
			item.setTag(tags[i]);
			addView(item, llp);

			itemView = getDividerView();
			addView(itemView, lp2);
		}

		// Must come after getNumbersView has added the tagged labels, otherwise findViewWithTag
		// returns null and setText throws.
		refreshUserInfo();
	}

	/**
	 * 刷新用户信息
	 */
	public void refreshUserInfo() {
		Context context = getContext();
		int pCount = 0;
		int rCount = 0;
		// Logged in with stored info: async avatar, name and both counts. Logged in without info:
		// phone as name, counts 0, avatar left as is. Logged out: default picture, "not login"
		// text, counts 0.
		if (Config.isLogin(context)) {
			UserInfo info = Config.getUserInfo(getContext());
			if (info != null) {
				ImageLoader imageLoader = NetworkRequest.getImageLoader();
				String imageUrl = Utils.getThumbImageUrl(info.avatar);
				ImageLoader.ImageListener listener = ImageLoader.getImageListener(
						mImageVew, R.drawable.default_pic, R.drawable.default_pic);
				imageLoader.get(imageUrl, listener);
				mNameLabel.setText(info.name);
				pCount = info.circlePostNum;
				rCount = info.circleReplyNum;
			} else {
				mNameLabel.setText(Config.getUserPhone(context));
			}
		} else {
			mImageVew.setImageResource(R.drawable.default_pic);
			mNameLabel.setText(context.getString(R.string.not_login));
		}

		// TEXT_TAG + TEXT_TAG_POST concatenates to "text_tag200", the tag getNumbersView gave the
		// post count label.
		TextView postText = (TextView) findViewWithTag(TEXT_TAG + TEXT_TAG_POST);
		postText.setText(String.valueOf(pCount));

		TextView replyText = (TextView) findViewWithTag(TEXT_TAG + TEXT_TAG_REPLY);
		replyText.setText(String.valueOf(rCount));
	}

	/**
	 * 点击监听
	 * 
	 * @param l
	 *            监听
	 */
	public void setOnMenuClickedListener(OnMenuClickedListener l) {
		mListener = l;
	}

	/**
	 * 获取动态和回复数
	 * 
	 * @param context
	 *            上下文对象
	 * @return 视图
	 */
	private View getNumbersView(Context context) {
		LinearLayout parent = new LinearLayout(context);
		parent.setOrientation(LinearLayout.HORIZONTAL);
		// Each count cell has weight 1 of a sum of 2, while dividers keep a fixed 1 px width.
		parent.setWeightSum(2f);

		int[] tips = new int[] { R.string.post, R.string.reply };
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.weight = 1;

		LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(1,
				ViewGroup.LayoutParams.MATCH_PARENT);

		LinearLayout view;
		for (int i = 0; i < tips.length; i++) {
			String text = getResources().getString(tips[i]);
			// TEXT_TAG_POST + i gives 200 for the post cell and 201 for the reply cell, matching
			// the lookups in refreshUserInfo.
			view = getNumberItemView(context, text, TEXT_TAG + (TEXT_TAG_POST + i));
			parent.addView(view, lp);

			if (i < 2) {
				View divider = getDividerView();
				parent.addView(divider, dlp);
			}
		}
		return parent;
	}

	/**
	 * 获取动态或者回复item view
	 * 
	 * @param context
	 *            上下文对象
	 * @param text
	 *            文本
	 * @param tag
	 *            文本布局 tag
	 * @return item view
	 */
	private LinearLayout getNumberItemView(Context context, String text,
			String tag) {
		LinearLayout item = new LinearLayout(context);
		item.setOrientation(LinearLayout.VERTICAL);
		item.setBackgroundResource(R.drawable.item_highlight_bkg);
		item.setGravity(Gravity.CENTER);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		TextView t0 = Utils.generateTextView(context, text, 0xff999999, 12f);
		t0.setGravity(Gravity.CENTER_HORIZONTAL);
		item.addView(t0, lp);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.topMargin = dp2px(10);

		TextView t1 = Utils.generateTextView(context, "", 0xff666666, 12f);
		t1.setGravity(Gravity.CENTER_HORIZONTAL);
		t1.setTag(tag);
		item.addView(t1, lp1);

		// Picks the Integer tag by comparing the label with the post string, so any other label is
		// treated as the reply cell.
		int tag1 = (text.equals(context.getString(R.string.post))) ? VIEW_TAG_POST
				: VIEW_TAG_REPLY;

		item.setTag(tag1);
		item.setOnClickListener(mTextViewClickListener);

		return item;
	}

	/**
	 * 获取分割线
	 * 
	 * @return 视图
	 */
	private View getDividerView() {
		View view = new View(getContext());
		view.setBackgroundColor(getResources().getColor(R.color.main_colorv2));
		return view;
	}

	/**
	 * 获取LINEARLAYOUT ITEM
	 * 
	 * @param context
	 *            上下文对象
	 * @param drawableId
	 *            左侧图标id
	 * @param text
	 *            文本
	 * @return item
	 */
	private TextView getItemView(Context context, int drawableId, String text) {
		TextView item = Utils.generateTextView(context, text, 0xff333333, 15f);
		item.setCompoundDrawablePadding(dp2px(10));
		item.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(dp2px(25), 0, 0, 0);
		item.setBackgroundResource(R.drawable.item_highlight_bkg);
		// Routes taps to this view's onClick, which reads the Integer tag set by the caller in
		// init.
		item.setOnClickListener(this);
		return item;
	}

	/**
	 * Opens the logged-in user's own page by passing their id as to_user_id; does nothing when
	 * logged out.
	 */
	private final OnClickListener mImageViewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Context context = getContext();
			if (Config.isLogin(context)) {
				long uid = Config.getUserId(context);
				Bundle b = new Bundle();
				b.putLong("to_user_id", uid);

				Intent t = new Intent(context, UserPageActivity.class);
				t.putExtras(b);
				context.startActivity(t);
			}
		}
	};

	private final OnClickListener mTextViewClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unboxes the VIEW_TAG_POST or VIEW_TAG_REPLY tag that getNumberItemView set on the
			// cell.
			int tag = (Integer) v.getTag();
			Context context = getContext();
			if (Config.isLogin(context)) {
				long uid = Config.getUserId(context);

				// Uses the phone number as the display name unless the stored info has a non-empty
				// name.
				String username = Config.getUserPhone(context);

				UserInfo info = Config.getUserInfo(context);
				if (info != null && !TextUtils.isEmpty(info.name)) {
					username = info.name;
				}

				Intent u = new Intent(context, MyPostActivity.class);
				u.putExtra("user_id", uid);
				// Maps the post cell to type 1 and the reply cell to type 2, the values
				// MyPostActivity reads under KEY_CIRCLE_TYPE.
				u.putExtra("circle_type", (tag == VIEW_TAG_POST) ? 1 : 2);
				u.putExtra("user_name", username);
				context.startActivity(u);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The cast assumes an Integer tag; only entries from getItemView register this listener.
		int tag = (Integer) v.getTag();
		if (mListener != null) {
			mListener.onMenuClicked(tag);
		}
	}

	/**
	 * dp转换为px
	 * 
	 * @param value
	 *            dp值
	 * @return px值
	 */
	private int dp2px(int value) {
		// Adds 0.5 before truncating to round to the nearest pixel: density 1.5 and 15dp give 22.5
		// + 0.5 = 23 px.
		return (int) (mDensity * value + 0.5f);
	}
}
