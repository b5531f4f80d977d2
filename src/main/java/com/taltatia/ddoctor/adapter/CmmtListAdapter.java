/*
 * Binds a list of reply comments to rows of list_item_cmmt_1, each showing the sender's avatar,
 * name, relative time, an author badge and the comment text. Callers feed batches through addData,
 * which prepends them, and through clear, and getView then reuses per-row ViewHolders and loads
 * avatars through the shared Volley ImageLoader. getView also tags views with either the item or
 * the row position so that click handlers can find their data later. Tapping the avatar or the
 * "@name" prefix opens UserInfoActivity with the sender's or the addressee's uid under the
 * "seeuid" extra.
 */
package com.taltatia.ddoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Post;
import com.taltatia.ddoctor.model.ReplyCmmtlistBean;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.taltatia.ddoctor.view.TextViewFixTouchConsume;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CmmtListAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * Backing list owned by the adapter; it is private and never handed out, so every change goes
	 * through addData or clear, each followed by notifyDataSetChanged.
	 */
	private final List<ReplyCmmtlistBean.ReplyCmmtItem> ReplyCmmtList = new ArrayList<ReplyCmmtlistBean.ReplyCmmtItem>();
	/**
	 * Scratch field holding the item bound by the latest getView call; it is only meaningful
	 * during that call, so click handlers read their data from view tags instead.
	 */
	private ReplyCmmtlistBean.ReplyCmmtItem mReplyCmmtdata;
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	public CmmtListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mImageLoader = NetworkRequest.getImageLoader();
	}

	public void addData(List<ReplyCmmtlistBean.ReplyCmmtItem> RCmmtList) {
		// Inserts the batch at index 0, so a new batch appears above the existing rows and keeps
		// its own order: adding [c, d] to [a, b] gives [c, d, a, b].
		ReplyCmmtList.addAll(0,RCmmtList);
		notifyDataSetChanged();
	}

	public void clear() {
		if (ReplyCmmtList != null) {
			ReplyCmmtList.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return ReplyCmmtList.size();
	}

	@Override
	public ReplyCmmtlistBean.ReplyCmmtItem getItem(int position) {
		return ReplyCmmtList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (ReplyCmmtList == null || ReplyCmmtList.size() == 0) {
			return null;
		}
		mReplyCmmtdata = ReplyCmmtList.get(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_cmmt_1, parent,
					false);
			viewHolder.nameText = (TextView) convertView
					.findViewById(R.id.cmmt_item_username);
			viewHolder.authorText = (TextView) convertView
					.findViewById(R.id.cmmt_item_author);
			viewHolder.timeText = (TextView) convertView
					.findViewById(R.id.cmmt_item_time);
			viewHolder.contentText = (TextViewFixTouchConsume) convertView
					.findViewById(R.id.cmmt_item_content);

			viewHolder.imageView = (CircleImageView) convertView
					.findViewById(R.id.cmmt_user_icon);
			// The listener is attached once per inflated row; which sender it opens is decided at
			// click time from the tag set on every bind.
			viewHolder.imageView
					.setOnClickListener(usericonOnClickListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Tagging the avatar with the current item lets the shared listener resolve the right
		// sender even after the row has been recycled for another position.
		viewHolder.imageView.setTag(mReplyCmmtdata);
		// Cancelling the recycled row's pending avatar request keeps a late response for the
		// previous item from overwriting this row's image.
		if (viewHolder.avatarContainer != null) {
			viewHolder.avatarContainer.cancelRequest();
		}
		viewHolder.avatarContainer = mImageLoader.get(mReplyCmmtdata.from_avatar,
				ImageLoader.getImageListener(viewHolder.imageView,
						R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
		viewHolder.nameText.setText(mReplyCmmtdata.from_name);
		viewHolder.timeText.setText(Utils.TimeSinceNow(
				mContext, mReplyCmmtdata.create_time));
		
		// Shows the author badge only when the commenter's uid equals the post owner's uid.
		if(mReplyCmmtdata.from_uid == mReplyCmmtdata.post_uid){
			viewHolder.authorText.setVisibility(View.VISIBLE);
		}else{
			viewHolder.authorText.setVisibility(View.GONE);
		}

		// The clickable span reads this tag to find its row, because the TextView may be reused
		// for another position between binds.
		viewHolder.contentText.setTag(Integer.valueOf(position));
		if (mReplyCmmtdata.to_name != null && !mReplyCmmtdata.to_name.isEmpty()){
			
			SpannableString sp = new SpannableString("@"+ mReplyCmmtdata.to_name);
			ClickableSpan clickSpan =	new ClickableSpan() {			
					@Override
					public void onClick(View widget) {
						// Looks up the addressee by the position stored on the TextView, so the
						// uid comes from the list as it is at click time.
						int index = (Integer) widget.getTag();//get position from tag
						Intent it = new Intent();
						it.putExtra("seeuid", ReplyCmmtList.get(index).to_uid);
						it.setClass(mContext, UserInfoActivity.class);
						mContext.startActivity(it);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					// Keeps the link colour but drops the underline.
					ds.setColor(ds.linkColor);
					ds.setUnderlineText(false);
					}
				};
				
				// The span covers the '@' plus the name, that is name.length() + 1 characters: for
				// "Tom" the text "@Tom" is spanned over 0..4, which leaves the appended content
				// unclickable.
				sp.setSpan(clickSpan,0,mReplyCmmtdata.to_name.length()+1,Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		
		viewHolder.contentText.setText(sp);
		// The content is appended after the span so that only the prefix is a link, and the link
		// movement method is needed for the span to receive clicks.
		viewHolder.contentText.append(":  " + mReplyCmmtdata.content);
		viewHolder.contentText.setMovementMethod(TextViewFixTouchConsume.LocalLinkMovementMethod
				.getInstance());
		}else{
			// Without an addressee, plain text is set, which replaces any spanned text left on
			// this recycled view from a previous bind.
			viewHolder.contentText.setText(mReplyCmmtdata.content);
		}

		return convertView;
	}
	
	private final View.OnClickListener usericonOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
		
			Intent it = new Intent();
			ReplyCmmtlistBean.ReplyCmmtItem postdata=
					(ReplyCmmtlistBean.ReplyCmmtItem)v.getTag();
			// A view that carries no item tag yields null and the click is ignored.
			if (postdata != null) {
				it.putExtra("seeuid", postdata.from_uid);
				it.setClass(mContext,
						UserInfoActivity.class);
				mContext.startActivity(it);
			}		
		}
	};

	

	private static final class ViewHolder {
		public TextView nameText;	
		public TextView authorText;
		public TextView timeText;
		public TextViewFixTouchConsume contentText;
		public CircleImageView imageView;
		public ImageLoader.ImageContainer avatarContainer;
		private Button sendButton;

	}
	private SpannableString setContentText(Post postdata) {
		SpannableString spanStr = new SpannableString(postdata.content);

		if (postdata.datatype == 1) {
			ImageSpan span = new ImageSpan(mContext, R.drawable.icon_re);
			spanStr.setSpan(span, spanStr.length() - 1, spanStr.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		else if (postdata.datatype == 2) {
			ImageSpan span = new ImageSpan(mContext, R.drawable.icon_jing);
			spanStr.setSpan(span, spanStr.length() - 1, spanStr.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		else if (postdata.datatype == 3) {
			ImageSpan span = new ImageSpan(mContext, R.drawable.icon_ding);
			spanStr.setSpan(span, spanStr.length() - 1, spanStr.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return spanStr;
	}

    @Override
    public void onClick(View v) {
    }
}
