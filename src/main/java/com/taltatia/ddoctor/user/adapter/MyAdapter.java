/*
 * Binds a list of mixed model objects to list rows. The integer type field chooses the row layout
 * and how each row is filled: dog profiles (0), asked-question history (1 and 2, where 1 can also
 * show a delete control), followed users or experts (3 and 4), collected questions (5) and expert
 * detail lines (6). Callers fill the list through addData and set the type and the optional delete
 * listener; getView then inflates or recycles a row, keeps its child views in a holder stored as
 * the view tag, and binds the item at that position. Thumbnails load through the shared Volley
 * ImageLoader, and click listeners read back the position or model stored in view tags to open the
 * login, reply or profile screens.
 */
package com.taltatia.ddoctor.user.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.member.TagItem;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.model.HistoryQuestion;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.question.ReplyChatActivity;
import com.taltatia.ddoctor.user.ExpertInfoActivity;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.user.model.DogListModel;
import com.taltatia.ddoctor.user.model.FollowFansModel;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter {

	/**
	 * Backing items of mixed classes; each binding branch checks the element's class before
	 * casting, so an item that does not fit the current mode leaves its row unfilled.
	 */
	public List<Object> mList;
	private Context mContext;
	private static final int MAX_IMAGE_COUNT = 3;
	private int margin;
	/**
	 * Side length in pixels of each square question thumbnail, computed once in the constructor so
	 * that three fit across a row.
	 */
	private int mImageWidth;
	private ImageClickedListener mImageClickListener = null;
	private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
	/**
	 * Read on every getView call, so it should match the kind of items in mList: a recycled row's
	 * tag is cast to the holder class of the current type.
	 */
	public int type = 0;
	/**
	 * Maps "groupName_itemId" keys to tag display names built from Config.getItemTags; the expert
	 * detail mode uses it to turn stored ids into labels.
	 */
	private Map<String, String> infoMap;

	/**
	 * Handles the answer button of collected-question rows: the button's tag holds the row
	 * position set in getView, which is used to fetch the Question and start the reply screen with
	 * its id and the current user's id.
	 */
	private final OnClickListener mStartAnswerClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// A user who is not logged in goes to the login screen, and the tag is not read.
			if (!Config.isLogin(mContext)) {
				// 用户未登录，则转入登录界面
				mContext.startActivity(new Intent(mContext, LoginActivity.class));
			} else {
				// The tag is null until getView has bound this button, so a click before then does
				// nothing.
				if (v.getTag() != null) {
					int position = (Integer) v.getTag();
					Bundle args = new Bundle();
					args.putLong("question_id", ((Question) getItem(position)).qid);
					args.putLong("answer_id", (int) Config.getUserInfo(mContext).uid);
					Intent intent = new Intent(mContext, ReplyChatActivity.class);
					intent.putExtras(args);
					mContext.startActivity(intent);
				}

			}
		}
	};
	/**
	 * Optional delete handler; when set, modes 1 and 5 show a delete control whose tag is a
	 * two-element list of the row view and its position, which this listener receives.
	 */
	View.OnClickListener delOnClickListener = null;

	public MyAdapter(Context context) {
		mContext = context;
		mList = new ArrayList<Object>();
		mImageClickListener = new ImageClickedListener(mContext);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		int screenWidth = metrics.widthPixels;
		margin = (int) mContext.getResources().getDimension(R.dimen.question_new_pic_margin);
		// Screen width less 44dp of padding, split in three: on a 1080px-wide screen at density 3,
		// (1080 - 132) / 3 = 316 pixels per thumbnail.
		mImageWidth = (int) ((1.0f * (screenWidth - 44 * density) / 3));
		List<TagItem> tagList = Config.getItemTags(mContext);
		infoMap = new HashMap<String, String>();
		// A null or empty tag list leaves infoMap empty, so expert skill and education lookups
		// fall back to empty strings.
		if (tagList != null && tagList.size() > 0) {

			for (int i = 0; i < tagList.size(); i++) {
				TagItem tagitem = tagList.get(i);
				infoMap.put(tagitem.groupName + "_" + tagitem.itemId, tagitem.name);
			}
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Appends rather than replaces, so repeated calls add up across pages; the notify makes the
	 * list call getView again for visible rows.
	 */
	public void addData(Collection<? extends Object> list) {
		mList.addAll(list);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Works in two passes: the first switch inflates a layout and attaches a new holder, or takes
	 * the holder from a recycled view; the second binds the item at position into that holder's
	 * views. The NewApi suppression covers View.setBackground, used for the dog sex icon.
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DogViewHolder dogHolder = null;
		HisAskViewHolder hisaskHolder = null;
		CollecViewHolder collecViewHolder = null;
		ExpertViewHolder expertViewHolder = null;

		if (convertView == null) {

			switch (type) {
			case 0:

				convertView = View.inflate(mContext, R.layout.item_dog_info, null);
				dogHolder = new DogViewHolder(convertView);
				convertView.setTag(dogHolder);

				break;

			case 1:
			case 2:
				convertView = View.inflate(mContext, R.layout.fragment_quesiton_answer_item, null);
				hisaskHolder = new HisAskViewHolder(convertView);
				convertView.setTag(hisaskHolder);

				break;
			case 3:
			case 4:
				// Follow/fans rows use no holder and inflate a layout chosen by the item's class,
				// because users and experts share one list but need different layouts; their views
				// are looked up directly in the binding pass.
				if (getItem(position) instanceof FollowFansModel.User) {

					convertView = View.inflate(mContext, R.layout.item_user_info, null);

				} else if (getItem(position) instanceof FollowFansModel.Expert) {
					convertView = View.inflate(mContext, R.layout.item_expert_info, null);

				}

				break;
			case 5:
				convertView = View.inflate(mContext, R.layout.list_item_question, null);
				collecViewHolder = new CollecViewHolder(convertView);
				convertView.setTag(collecViewHolder);

				break;

			case 6:

				convertView = View.inflate(mContext, R.layout.item_expert_info_details, null);
				expertViewHolder = new ExpertViewHolder(convertView);
				convertView.setTag(expertViewHolder);
				break;

			default:
				break;
			}

		} else {

			switch (type) {
			case 0:
				dogHolder = (DogViewHolder) convertView.getTag();
				break;

			case 1:
			case 2:
				hisaskHolder = (HisAskViewHolder) convertView.getTag();

				break;
			case 3:
			case 4:
				// Reuse is skipped here for the same reason: a recycled row may have the other
				// layout, so a new one is inflated for each User or Expert item.
				if (getItem(position) instanceof FollowFansModel.User) {

					convertView = View.inflate(mContext, R.layout.item_user_info, null);

				} else if (getItem(position) instanceof FollowFansModel.Expert) {
					convertView = View.inflate(mContext, R.layout.item_expert_info, null);

				}

				break;
			case 5:
				collecViewHolder = (CollecViewHolder) convertView.getTag();

				break;
			case 6:

				expertViewHolder = (ExpertViewHolder) convertView.getTag();
				break;

			default:
				break;
			}

		}

		switch (type) {
		case 0:
			if (dogHolder != null && mList.get(position) instanceof DogListModel.Dog) {

				DogListModel.Dog dogitem = (DogListModel.Dog) mList.get(position);
				// The avatar goes through the thumbnail URL helper; the gray placeholder shows
				// while loading and on error.
				mImageLoader.get(Utils.getThumbImageUrl(dogitem.avatar),
						ImageLoader.getImageListener(dogHolder.dog_icon, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));

				dogHolder.dog_name.setText(dogitem.name);
				dogHolder.dog_family.setText(Config.getDogTypeName(dogitem.family));

				// Weight text is set only when the value is neither empty nor "0"; either of those
				// counts as no weight.
				if (!("").equals(dogitem.weight) && !("0").equals(dogitem.weight)) {

					dogHolder.dog_weight.setText(mContext.getResources().getString(R.string.dog_weight, dogitem.weight));

				}

				// birthday is stored in seconds, hence the multiplication to milliseconds for
				// Date.
				java.sql.Date birthday = new java.sql.Date(dogitem.birthday * 1000);
				java.sql.Date curentday = new java.sql.Date(System.currentTimeMillis());
				DecimalFormat df = new DecimalFormat("0.00");
				int mouthdiff = MyDateUtils.getMonthDiff(birthday, curentday);

				String yeardStr;
				// Under a year the age shows in whole months; from twelve months on it shows years
				// to two decimals, e.g. 18 months gives 18 / 12f = 1.5, formatted as "1.50岁".
				if (mouthdiff < 12) {

					yeardStr = mouthdiff + "个月";
				} else {

					yeardStr = df.format(mouthdiff / 12f) + "岁";
				}

				dogHolder.dog_yeard.setText(yeardStr);
				// Sex 1 uses the male icon; 2 and any other value use the female icon.
				if (dogitem.sex == 1) {
					dogHolder.dogsex.setBackground(mContext.getResources().getDrawable(R.drawable.mail_icon));
				} else if (dogitem.sex == 2) {

					dogHolder.dogsex.setBackground(mContext.getResources().getDrawable(R.drawable.femail_icon));

				} else {

					dogHolder.dogsex.setBackground(mContext.getResources().getDrawable(R.drawable.femail_icon));
				}

			}

			break;

		case 1:

			// The tag packs the row view and position so the delete listener can find both. Mode 1
			// has no break, so execution falls through into case 2, which binds the question
			// itself.
			if (hisaskHolder != null && this.delOnClickListener != null) {

				List<Object> list = new ArrayList<Object>();
				list.add(convertView);
				list.add(position);
				hisaskHolder.del.setTag(list);
				hisaskHolder.del.setVisibility(View.VISIBLE);
				hisaskHolder.del.setOnClickListener(delOnClickListener);
			} else {
				hisaskHolder.del.setVisibility(View.GONE);
			}
		case 2:
			if (hisaskHolder != null && mList.get(position) instanceof HistoryQuestion.Question) {

				HistoryQuestion.Question item = (HistoryQuestion.Question) mList.get(position);
				hisaskHolder.questionSubject.setText(item.content);

				// A question with no pictures hides the picture strip; otherwise the strip is
				// cleared first, because a recycled row still holds the previous item's images.
				if (item.pics == null || (item.pics != null && item.pics.size() == 0)) {

					hisaskHolder.picContainer.setVisibility(View.GONE);
				} else {

					hisaskHolder.picContainer.setVisibility(View.VISIBLE);
					hisaskHolder.picContainer.removeAllViews();

					addImageView(hisaskHolder.picContainer, item.pics);

				}

				long distanceTime = item.create_time;

				// create_time goes to the relative-time formatter to give a "time ago" label.
				hisaskHolder.timeAgo.setText(Utils.timeSinceNow(mContext, distanceTime));

				hisaskHolder.answerCount.setText(mContext.getString(R.string.question_answer_count, item.reply_num));
			}
			break;

		case 3:
		case 4:
			if (getItem(position) instanceof FollowFansModel.User) {

				FollowFansModel.User item = (FollowFansModel.User) getItem(position);
				CircleImageView icon = (CircleImageView) convertView.findViewById(R.id.usericon);
				TextView user_name = (TextView) convertView.findViewById(R.id.user_name);
				TextView user_address = (TextView) convertView.findViewById(R.id.user_address);
				mImageLoader.get(Utils.getThumbImageUrl(item.avatar),
						ImageLoader.getImageListener(icon, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));

				user_name.setText(item.name);

				// An empty position string shows a no-location placeholder instead.
				if ("".equals(item.position)) {

					user_address.setText("暂无位置信息");
				} else {
					user_address.setText(item.position);
				}

			} else if (getItem(position) instanceof FollowFansModel.Expert) {
				FollowFansModel.Expert item = (FollowFansModel.Expert) getItem(position);
				CircleImageView icon = (CircleImageView) convertView.findViewById(R.id.usericon);
				TextView user_name = (TextView) convertView.findViewById(R.id.user_name);
				ImageView user_rate = (ImageView) convertView.findViewById(R.id.user_rate);
				TextView expert_hosp = (TextView) convertView.findViewById(R.id.expert_hosp);
				TextView expert_position = (TextView) convertView.findViewById(R.id.expert_position);
				mImageLoader.get(Utils.getThumbImageUrl(item.ravatar), ImageLoader.getImageListener(icon, R.drawable.ic_gdf_gray_small,
						R.drawable.ic_gdf_gray_small));

				user_name.setText(item.rname);

				expert_hosp.setText(item.location);

				expert_position.setText(item.position);

				// The rating is truncated to int and mapped to five rate images; a value outside 1
				// to 5 leaves the image as inflated.
				switch ((int) item.rate) {
				case 1:
					user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_01));
					break;
				case 2:
					user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_02));
					break;
				case 3:
					user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_03));
					break;

				case 4:
					user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_04));

					break;
				case 5:
					user_rate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_05));
					break;
				}

			}

			break;

		case 5:
			if (collecViewHolder != null && mList.get(position) instanceof Question) {

				Question question = (Question) mList.get(position);

				collecViewHolder.nameText.setText(question.name);
				String url = Utils.getThumbImageUrl(question.avatar);
				mImageLoader.get(url,
						ImageLoader.getImageListener(collecViewHolder.imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
				// The Question itself is tagged on the avatar so usericonOnClickListener can
				// decide whose profile to open.
				collecViewHolder.imageView.setTag(question);
				collecViewHolder.imageView.setOnClickListener(usericonOnClickListener);
				collecViewHolder.position.setVisibility(View.VISIBLE);
				// trim makes an all-whitespace position count as missing.
				if ("".equals(question.position.trim())) {

					collecViewHolder.position.setText("暂无位置信息");

				} else {
					collecViewHolder.position.setText(question.position);

				}

				String dogType = Config.getDogTypeName(question.family);
				// Both branches use the tag icon; only the text changes when the dog type name is
				// empty.
				if (!TextUtils.isEmpty(dogType)) {
					collecViewHolder.dogText.setText(dogType);
					collecViewHolder.dogText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tag, 0, 0, 0);
				} else {
					collecViewHolder.dogText.setText("暂未添加狗宠");
					collecViewHolder.dogText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tag, 0, 0, 0);
				}

				// 答案数量
				collecViewHolder.answerButton.setVisibility(View.VISIBLE);
				collecViewHolder.countText.setText(mContext.getString(R.string.question_answer_count, question.reply_num));
				// 问题内容
				if (!TextUtils.isEmpty(question.content)) {
					collecViewHolder.contentText.setText(question.content);
				}
				List<String> pics = question.pics;
				if (pics != null && pics.size() > 0) {
					collecViewHolder.imageLayout.removeAllViews();
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mImageWidth, mImageWidth);
					lp.rightMargin = Utils.dp2px(mContext, 10);
					int size = pics.size();
					// With more than three pictures the label formats the full count and only the
					// first three thumbnails are built, e.g. 5 pictures give a count of 5 and
					// three images.
					if (size > MAX_IMAGE_COUNT) {

						collecViewHolder.imageCountText.setText(mContext.getString(R.string.image_count_text, size));
						collecViewHolder.imageCountText.setVisibility(View.VISIBLE);
						size = MAX_IMAGE_COUNT;
					} else {

						collecViewHolder.imageCountText.setVisibility(View.GONE);
					}

					for (int i = 0; i < size; ++i) {
						String urlstr = Utils.getThumbImageUrl(pics.get(i));
						NetworkImageView imageView = new NetworkImageView(mContext);
						imageView.setImageUrl(urlstr, mImageLoader);
						// The tag keeps the original URL, not the thumbnail one, for the image
						// click listener to read.
						imageView.setTag(pics.get(i));
						imageView.setOnClickListener(mImageClickListener);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setDefaultImageResId(R.drawable.ic_placeholder);
						imageView.setErrorImageResId(R.drawable.ic_placeholder);
						collecViewHolder.imageLayout.addView(imageView, lp);

					}
					collecViewHolder.imageContainer.setVisibility(View.VISIBLE);
				} else {
					collecViewHolder.imageContainer.setVisibility(View.GONE);
				}

				collecViewHolder.timeText.setText(Utils.timeSinceNow(mContext, question.create_time));
				// With a delete listener the answer button is hidden, and this break leaves the
				// switch before the answer button gets its position tag and listener.
				if (this.delOnClickListener != null) {

					collecViewHolder.answerButton.setVisibility(View.GONE);
					List<Object> list = new ArrayList<Object>();
					list.add(convertView);
					list.add(position);
					collecViewHolder.del.setTag(list);
					collecViewHolder.del.setVisibility(View.VISIBLE);
					collecViewHolder.del.setOnClickListener(delOnClickListener);
					break;
				} else {
					collecViewHolder.del.setVisibility(View.GONE);
				}

				// mStartAnswerClickListener reads this position tag to find the question.
				collecViewHolder.answerButton.setTag(position);
				collecViewHolder.answerButton.setOnClickListener(mStartAnswerClickListener);

			}

			break;

		case 6:

			if (expertViewHolder != null && mList.get(position) instanceof ExpertInfo) {

				ExpertInfo item = (ExpertInfo) mList.get(position);
				// Both strings start as a single space, which precedes the looked-up text in the
				// formatted labels.
				String skill = " ";
				String education = " ";

				if (!TextUtils.isEmpty(item.skill)) {

					// skill is a comma-separated list of ids; each one is looked up under the
					// "主营科系" group, and ids with no name are dropped, e.g. "3,9" with only 3 known
					// gives " name3 ".
					String[] skillarr = item.skill.split(",");

					for (String s : skillarr) {

						skill = skill + (infoMap.get("主营科系" + "_" + s) == null ? "" : (infoMap.get("主营科系" + "_" + s) + " "));

					}
				}

				if (!TextUtils.isEmpty(item.skill)) {
					// The education id is mapped through the "专家学历" group, falling back to an
					// empty string.
					education = infoMap.get("专家学历" + "_" + item.education) == null ? "" : infoMap.get("专家学历" + "_" + item.education);

				}

				expertViewHolder.skill.setText(mContext.getResources().getString(R.string.expertinfo_skill, skill));
				expertViewHolder.education.setText(mContext.getResources().getString(R.string.expertinfo_education, education));
				// The remaining fields are prefixed with a space and inserted as they are into
				// their format strings.
				expertViewHolder.hospital.setText(mContext.getResources().getString(R.string.expertinfo_hospital, " " + item.location));
				expertViewHolder.position.setText(mContext.getResources().getString(R.string.expertinfo_position, " " + item.position));
				expertViewHolder.introduce.setText(mContext.getResources().getString(R.string.expertinfo_introduce, " " + item.introduction));
				expertViewHolder.years.setText(mContext.getResources().getString(R.string.expertinfo_years, " " + item.workyears));

			}

			break;

		default:
			break;
		}

		return convertView;
	}

	/**
	 * Fills container with up to MAX_IMAGE_COUNT square thumbnails of side mImageWidth with a 10dp
	 * right gap, each tagged with its original URL and wired to mImageClickListener; a null or
	 * empty list hides the container. Unlike the collected-question binding, it shows no overflow
	 * count.
	 */
	private void addImageView(LinearLayout container, List<String> urls) {

		// 问题图片
		if (urls != null && urls.size() > 0) {
			// Clearing first keeps images from a recycled row's earlier item from piling up.
			container.removeAllViews();

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mImageWidth, mImageWidth);
			lp.rightMargin = Utils.dp2px(mContext, 10);

			int size = urls.size();
			if (size > MAX_IMAGE_COUNT) {
				size = MAX_IMAGE_COUNT;
			}

			for (int i = 0; i < size; ++i) {
				String url = Utils.getThumbImageUrl(urls.get(i));
				NetworkImageView imageView = new NetworkImageView(mContext);
				imageView.setImageUrl(url, mImageLoader);
				imageView.setTag(urls.get(i));
				imageView.setOnClickListener(mImageClickListener);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setDefaultImageResId(R.drawable.ic_placeholder);
				imageView.setErrorImageResId(R.drawable.ic_placeholder);
				container.addView(imageView, lp);
			}
			container.setVisibility(View.VISIBLE);
		} else {
			container.setVisibility(View.GONE);
		}
	}

	public View.OnClickListener getDelOnClickListener() {
		return delOnClickListener;
	}

	/**
	 * Takes effect for rows as getView binds them; rows already on screen keep their delete state
	 * until they are bound again.
	 */
	public void setDelOnClickListener(View.OnClickListener delOnClickListener) {
		this.delOnClickListener = delOnClickListener;
	}

	/**
	 * Caches the child views of the history-question row so that recycled rows skip repeated
	 * findViewById calls.
	 */
	private class HisAskViewHolder {

		public TextView questionSubject, timeAgo, answerCount, del;
		public LinearLayout picContainer;

		public HisAskViewHolder(View convertView) {

			questionSubject = (TextView) convertView.findViewById(R.id.question_subject);
			picContainer = (LinearLayout) convertView.findViewById(R.id.pic_container);
			timeAgo = (TextView) convertView.findViewById(R.id.time_ago);
			answerCount = (TextView) convertView.findViewById(R.id.answer_count);
			del = (TextView) convertView.findViewById(R.id.del);
		}
	}

	/**
	 * Child views of the dog row; in that layout the avatar uses the usericon id.
	 */
	class DogViewHolder {

		CircleImageView dog_icon;
		TextView dog_name;
		ImageView dogsex;
		TextView dog_family;
		TextView dog_yeard;
		TextView dog_weight;

		public DogViewHolder(View view) {
			dog_icon = (CircleImageView) view.findViewById(R.id.usericon);
			dog_name = (TextView) view.findViewById(R.id.dog_name);
			dogsex = (ImageView) view.findViewById(R.id.dogsex);
			dog_family = (TextView) view.findViewById(R.id.dog_family);
			dog_yeard = (TextView) view.findViewById(R.id.dog_yeard);
			dog_weight = (TextView) view.findViewById(R.id.dog_weight);

		}

	}

	/**
	 * Child views of the collected-question row; imageContainer wraps imageLayout and is the part
	 * that gets shown or hidden.
	 */
	private class CollecViewHolder {

		public CircleImageView imageView;
		public TextView nameText;
		public TextView dogText;
		public TextView timeText;
		public TextView contentText;
		public RelativeLayout imageContainer;
		public LinearLayout imageLayout;
		public TextView countText, imageCountText;
		public Button answerButton;

		public LinearLayout voteLayout;

		public TextView del;

		public TextView position;

		public CollecViewHolder(View convertView) {
			imageView = (CircleImageView) convertView.findViewById(R.id.user_icon);
			nameText = (TextView) convertView.findViewById(R.id.user_name);
			dogText = (TextView) convertView.findViewById(R.id.dog_type);
			timeText = (TextView) convertView.findViewById(R.id.update_time);
			contentText = (TextView) convertView.findViewById(R.id.content_text);
			imageContainer = (RelativeLayout) convertView.findViewById(R.id.image_layout);
			imageLayout = (LinearLayout) convertView.findViewById(R.id.dog_pic_container);
			countText = (TextView) convertView.findViewById(R.id.answer_count);
			answerButton = (Button) convertView.findViewById(R.id.btn_answer);
			imageCountText = (TextView) convertView.findViewById(R.id.image_count);
			del = (TextView) convertView.findViewById(R.id.del);

			position = (TextView) convertView.findViewById(R.id.address_label);
		}

	}

	/**
	 * Child views of the expert detail row, each filled from a format string resource in getView.
	 */
	private class ExpertViewHolder {

		public TextView skill, years, education, hospital, position, introduce;

		public ExpertViewHolder(View convertView) {

			skill = (TextView) convertView.findViewById(R.id.skill);
			years = (TextView) convertView.findViewById(R.id.years);
			education = (TextView) convertView.findViewById(R.id.education);
			hospital = (TextView) convertView.findViewById(R.id.hospital);
			position = (TextView) convertView.findViewById(R.id.position);
			introduce = (TextView) convertView.findViewById(R.id.introduce);

		}
	}

	/**
	 * Opens a profile from a question author's avatar; the Question comes from the tag that
	 * getView sets in mode 5.
	 */
	private final OnClickListener usericonOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent it = new Intent();
			Question question = (Question) v.getTag();

			//非匿名用户并且不是本人，才可以查看信息
			if (question.uid != Config.getUserId(mContext) && question.anonymity != 1) {

				// Role 1 opens the expert profile; role 0 and any other role open the ordinary
				// user profile, each passing the author id as "seeuid".
				if (question.role == 0) {
					it.putExtra("seeuid", question.uid);
					it.setClass(mContext, UserInfoActivity.class);
				} else if (question.role == 1) {
					it.putExtra("seeuid", question.uid);
					it.setClass(mContext, ExpertInfoActivity.class);
				} else {
					it.putExtra("seeuid", question.uid);
					it.setClass(mContext, UserInfoActivity.class);
				}

				mContext.startActivity(it);
			}
		}
	};

}
