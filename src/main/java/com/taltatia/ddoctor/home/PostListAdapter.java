/*
 * Backs a ListView of posts, where each row uses one of three layouts chosen by how many replies
 * the post carries: none, one, or two or more (of which only the first two are shown). Data
 * arrives through addPostListData, and getView sends each position to a matching builder that
 * inflates or reuses the row and caches its children in a ViewHolder. Builders store the
 * ProcessPostData, or a reply Post, as view tags, and the click handlers read those tags back to
 * open post, reply or user screens. The field mPrPostdata is shared scratch state that each
 * reply-row bind and each click overwrites.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Post;
import com.taltatia.ddoctor.model.ProcessPostData;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.post.PostReplyDetailActivity;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PostListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	private List<ProcessPostData> processPostList = new ArrayList<ProcessPostData>();
	/**
	 * Not tied to any row: getTzReply1View, getTzReply2View and onClick each set it before reading
	 * it, so it only holds the most recently bound or clicked post.
	 */
	private ProcessPostData mPrPostdata;
	/**
	 * ListView uses view types as indexes into its recycling pools, so these must run from 0 to
	 * MAX_TYPE_COUNT - 1 and match getViewTypeCount.
	 */
	private final int ITEM_TYPE_TZ_QUESTION=0;// 贴子无回复
	private final int ITEM_TYPE_TZ_REPLY1=1;// 贴子单回复
	private final int ITEM_TYPE_TZ_REPLY2=2;// 贴子双回复
	private static final int MAX_TYPE_COUNT=3;
	public PostListAdapter(Context context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(mContext);
		mImageLoader = NetworkRequest.getImageLoader();
	}

	/**
	 * Appends without replacing or removing duplicates; call clear first to reload the list.
	 */
	public void addPostListData(List<ProcessPostData> post) {
		processPostList.addAll(post);
		notifyDataSetChanged();
	}

	public void clear() {
		if (processPostList != null) {
			processPostList.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return MAX_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {

		// A null reply list is treated the same as an empty one, so both get the question-only
		// layout.
		if(processPostList.get(position).replyList==null){
			return ITEM_TYPE_TZ_QUESTION;
		}
		int replycount=processPostList.get(position).replyList.size();

		// Example: 0 replies gives type 0, 1 gives type 1, and 5 give type 2, which still shows
		// only replies 0 and 1.
		if(replycount==0){
			return ITEM_TYPE_TZ_QUESTION;
		}else if(replycount==1){
			return ITEM_TYPE_TZ_REPLY1;
		}else{
			return ITEM_TYPE_TZ_REPLY2;
		}
	}
	@Override
	public int getCount() {
		return processPostList.size();
	}

	@Override
	public ProcessPostData getItem(int position) {
		return processPostList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Because the type is reported to ListView, convertView is only ever a recycled row of
		// this same type, so each builder can cast its tag to a ViewHolder filled for its own
		// layout.
		final int type = getItemViewType(position);
		switch (type) {
			case ITEM_TYPE_TZ_QUESTION:
				view = getTzQuestionView(position, convertView, parent);
				break;
			case ITEM_TYPE_TZ_REPLY1:
				view = getTzReply1View(position, convertView, parent);
				break;
			case ITEM_TYPE_TZ_REPLY2:
				view = getTzReply2View(position, convertView, parent);
				break;
		}

		return view;
	}

	private View getTzReply2View(int position, View convertView,
			ViewGroup parent) {
			View view=null;
			if(processPostList==null||processPostList.size()==0){
				return view ;
			}
			mPrPostdata=processPostList.get(position);
			
		ViewHolder holder;
		// Inflation, child lookup and listener wiring happen once per new row; recycled rows get
		// the same holder back from the tag.
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_tiezi_wenti_reply_two, parent,
					false);

			holder.postQuestionLayout=(LinearLayout)convertView.findViewById(R.id.post_question_layout);
			holder.replyLayout1 =(LinearLayout)convertView.findViewById(R.id.post_reply_layout1);
			holder.replyLayout2 =(LinearLayout)convertView.findViewById(R.id.post_reply_layout2);
			
			holder.lookText=(TextView)convertView.findViewById(R.id.tz_kanguo);
			holder.followText=(TextView)convertView.findViewById(R.id.tz_guanzhu);
			holder.replyNumText=(TextView)convertView.findViewById(R.id.tz_huifu);

			holder.contentText=(TextView)convertView.findViewById(R.id.tz_question);
			holder.replyText1=(TextView)convertView.findViewById(R.id.tz_reply1_content);
			holder.zanText1=(TextView)convertView.findViewById(R.id.tz_reply1_zan);
			holder.imageView1  =(CircleImageView)convertView.findViewById(R.id.user_icon1);
			
			holder.replyText2=(TextView)convertView.findViewById(R.id.tz_reply2_content);
			holder.zanText2=(TextView)convertView.findViewById(R.id.tz_reply2_zan);
			holder.imageView2  =(CircleImageView)convertView.findViewById(R.id.user_icon2);

			holder.postQuestionLayout.setOnClickListener(this);
			holder.replyLayout1.setOnClickListener(this);
			holder.replyLayout2.setOnClickListener(this);
			holder.imageView1.setOnClickListener(usericonOnClickListener);
			holder.imageView2.setOnClickListener(usericonOnClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Tags are reset on every bind because a recycled row now shows a different post: avatars
		// get the reply Post that usericonOnClickListener casts, and layouts get the whole
		// ProcessPostData that onClick casts. Type 2 ensures at least two replies, so get(1) is in
		// range.
		holder.imageView1.setTag(mPrPostdata.replyList.get(0));
		holder.imageView2.setTag(mPrPostdata.replyList.get(1));
		holder.postQuestionLayout.setTag(mPrPostdata);
		holder.replyLayout1.setTag(mPrPostdata);
		holder.replyLayout2.setTag(mPrPostdata);

		holder.replyNumText.setText(mPrPostdata.postdata.reply_num);

		holder.lookText.setText(mPrPostdata.postdata.see_num);//看过
		holder.followText.setText(mPrPostdata.postdata.follow_num);// 关注

		holder.contentText.setText(setContentText(mPrPostdata.postdata));// 问题

		//回复1
		holder.replyText1.setText(mPrPostdata.replyList.get(0).content);
		// The concatenation turns the agree count into text before it goes to setText.
		holder.zanText1.setText(""+mPrPostdata.replyList.get(0).agree_num);

		//回复2
		holder.replyText2.setText(mPrPostdata.replyList.get(1).content);
		holder.zanText2.setText(""+mPrPostdata.replyList.get(1).agree_num);

		// Volley's ImageLoader shows the gray placeholder while loading and uses the same drawable
		// if the request fails.
		String avatarUrl = Utils.getThumbImageUrl(mPrPostdata.replyList.get(0).avatar);
		mImageLoader.get(avatarUrl,ImageLoader.getImageListener(holder.imageView1,
		R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));   
		String avatarUrl2 = Utils.getThumbImageUrl(mPrPostdata.replyList.get(1).avatar);
		mImageLoader.get(avatarUrl2,ImageLoader.getImageListener(holder.imageView2,
		R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
		
		
	
		return convertView;

	}

	private View getTzReply1View(int position, View convertView,
			ViewGroup parent) {
			View view=null;
			if(processPostList==null||processPostList.size()==0){
				return view ;
			}
			mPrPostdata=processPostList.get(position);
			
		ViewHolder holder;
		if (convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_tiezi_wenti_reply_one, parent,
					false);

			holder.postQuestionLayout=(LinearLayout)convertView.findViewById(R.id.post_question_layout);
			holder.replyLayout1 =(LinearLayout)convertView.findViewById(R.id.post_reply_layout1);

			holder.lookText=(TextView)convertView.findViewById(R.id.tz_kanguo);
			holder.followText=(TextView)convertView.findViewById(R.id.tz_guanzhu);
			holder.replyNumText=(TextView)convertView.findViewById(R.id.tz_huifu);

			// In this layout the question text has the id post_question, not the tz_question used
			// by the other two layouts.
			holder.contentText=(TextView)convertView.findViewById(R.id.post_question);
			holder.replyText1=(TextView)convertView.findViewById(R.id.tz_reply1_content);
			holder.zanText1=(TextView)convertView.findViewById(R.id.tz_reply1_zan);
			holder.imageView1  =(CircleImageView)convertView.findViewById(R.id.user_icon1);

			// Only the question block, the single reply block and its avatar respond to clicks.
			holder.postQuestionLayout.setOnClickListener(this);
			holder.replyLayout1.setOnClickListener(this);
			holder.imageView1.setOnClickListener(usericonOnClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.imageView1.setTag(mPrPostdata.replyList.get(0));
		holder.postQuestionLayout.setTag(mPrPostdata);
		holder.replyLayout1.setTag(mPrPostdata);


		holder.replyNumText.setText(mPrPostdata.postdata.reply_num);

		holder.lookText.setText(mPrPostdata.postdata.see_num);//看过
		holder.followText.setText(mPrPostdata.postdata.follow_num);// 关注

		holder.contentText.setText(setContentText(mPrPostdata.postdata));// 问题

		//回复1
		holder.replyText1.setText(mPrPostdata.replyList.get(0).content);
		holder.zanText1.setText(""+mPrPostdata.replyList.get(0).agree_num);


		String avatarUrl = Utils.getThumbImageUrl(mPrPostdata.replyList.get(0).avatar);
		mImageLoader.get(avatarUrl,ImageLoader.getImageListener(holder.imageView1,
		R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));   
		
	
		return convertView;
	}

	/**
	 * Builds a row for a post without replies. It wires no click listeners, uses a local variable
	 * instead of mPrPostdata, and shows a relative creation time where reply rows show view and
	 * follow counts.
	 */
	private View getTzQuestionView(int position, View convertView,	ViewGroup parent) {
			View view=null;
			if(processPostList==null||processPostList.size()==0){
				return view ;
			}
		ViewHolder holder;
		if (convertView == null) {
			
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_tiezi_wenti, parent,
					false);
			holder.replyNumText=(TextView)convertView.findViewById(R.id.tz_huifu);
			holder.contentText=(TextView)convertView.findViewById(R.id.tz_question);
			holder.timeText=(TextView)convertView.findViewById(R.id.post_create_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ProcessPostData postdata=processPostList.get(position);
		holder.replyNumText.setText(postdata.postdata.reply_num);
		holder.contentText.setText(setContentText(postdata.postdata));
		holder.timeText.setText(Utils.TimeSinceNow(mContext,postdata.postdata.create_time));

		
		return convertView;
	}

	/**
	 * For post_type 0 or 1 the title is shown as plain text. For any other type it is prefixed
	 * with three spaces, and for types 2 and 3 an icon covers the first two of them. Example:
	 * title "Q" with type 2 becomes "   Q", with the icon over indexes 0 to 1 and index 2 left as
	 * a space before the title. Other types keep the three spaces but get no icon.
	 */
	private SpannableString setContentText(Post postdata) {
		SpannableString spanStr=new SpannableString("   " +postdata.title);
		if (postdata.post_type==0||postdata.post_type==1) {
			spanStr = new SpannableString(postdata.title);
		} else {
			if (postdata.post_type==2) {// 精
				//设置要显示在TextView中的ImageSpan
				ImageSpan spanJ = new ImageSpan(mContext, R.drawable.icon_jing,ImageSpan.ALIGN_BASELINE);
				// INCLUSIVE_EXCLUSIVE means text inserted at index 0 joins the icon span, while
				// text inserted at index 2 does not.
				spanStr.setSpan(spanJ,0, 2,Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			} else if (postdata.post_type==3) {// 顶
				ImageSpan spanD = new ImageSpan(mContext, R.drawable.icon_ding,
						ImageSpan.ALIGN_BASELINE);
				spanStr.setSpan(spanD, 0, 2,
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}

		}
		return spanStr;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// All three clickable layouts are tagged with the row's ProcessPostData, so the view id
		// decides whether the post id or the first or second reply id is sent.
		mPrPostdata=(ProcessPostData)v.getTag();
		switch (v.getId()) {
		
		case R.id.post_question_layout:
			Bundle bundle = new Bundle();
			// The post id travels inside a Bundle, while the reply ids below are put straight on
			// the intent.
			bundle.putLong("post_id", mPrPostdata.postdata.id);
			intent.putExtras(bundle);
			intent.setClass(mContext, PostDetailActivity.class);
			break;
		case R.id.post_reply_layout1:
			intent.putExtra("reply_id", mPrPostdata.replyList.get(0).id);
			intent.setClass(mContext, PostReplyDetailActivity.class);
			break;
		case R.id.post_reply_layout2:
			intent.putExtra("reply_id", mPrPostdata.replyList.get(1).id);
			intent.setClass(mContext, PostReplyDetailActivity.class);
			break;
		default:
			break;
		}
		// Launches through the IntentUtils singleton rather than through mContext.startActivity,
		// which the avatar listener below uses.
		IntentUtils.getInstance().startActivity(mContext, intent);
	}
	/**
	 * Avatar clicks read the reply Post from the tag and open that author's profile with the key
	 * "seeuid". They do nothing when the reply is anonymous (anonymity 1) or when post.id equals
	 * the id that Config returns for the current user.
	 */
	private final View.OnClickListener usericonOnClickListener = new View.OnClickListener() {
	        @Override
		public void onClick(View v) {
			Intent it=new Intent();
			Post post=(Post)v.getTag();
			if(post.id != Config.getUserId(mContext) && post.anonymity != 1) {
				it.putExtra("seeuid", post.uid);
				it.setClass(mContext, UserInfoActivity.class);
				mContext.startActivity(it);
	        	}
		}
	};
	
	/**
	 * One holder is made per inflated row and caches its child views. Each layout fills only the
	 * fields it has, so the remaining fields stay null for that row type.
	 */
	private final static class ViewHolder {
		 /** 用户头像*/
		public CircleImageView imageView1,imageView2;

		public TextView contentText;
		
		public TextView replyText1,replyText2,zanText1,zanText2;

		public TextView timeText;
		public TextView followText;
		public TextView lookText;
		
		public TextView nameText;
		
		public TextView countText;
		public TextView replyNumText;

		public LinearLayout  postQuestionLayout;
		public LinearLayout  replyLayout1,replyLayout2;
	}
}
