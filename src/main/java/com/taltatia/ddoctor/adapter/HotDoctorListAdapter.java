/*
 * Backs a list of experts. addData appends ExpertInfo items and clear empties them, and each then
 * calls notifyDataSetChanged so the list re-reads getCount and getView. getView inflates a row
 * only when no recycled view is offered and caches the row's child views in a ViewHolder stored as
 * the view's tag. It then fills the row with a Volley-loaded avatar thumbnail, text counters, a
 * type icon and tag icons.
 */
package com.taltatia.ddoctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class HotDoctorListAdapter extends BaseAdapter {

	/**
	 * This list is the only data store: getCount and getItem read it directly, and it starts empty
	 * rather than null.
	 */
	private List<ExpertInfo> mExpertList = new ArrayList<ExpertInfo>();
	private Context mContext;
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;
	
	
	public HotDoctorListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mImageLoader = NetworkRequest.getImageLoader();
		
	}

	/**
	 * Appends without removing duplicates, so passing the same data twice shows those rows twice.
	 */
	public void addData(List<ExpertInfo> data) {
		mExpertList.addAll(data);

		this.notifyDataSetChanged();
	}

	public void clear() {
		if (mExpertList != null)
			mExpertList.clear();

		this.notifyDataSetChanged();
	}


	public int getCount() {
		return mExpertList.size();
	}

	public ExpertInfo getItem(int position) {
		return mExpertList.get(position);
	}

	/**
	 * Uses the position as the id, so ids shift when the list is cleared and refilled.
	 */
	public long getItemId(int position) {
		return position;
	}


	

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means no row is available for reuse, so a new row is inflated and its
		// views are looked up once; a recycled row reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_expert, parent, false);
			
			holder.imageView = (CircleImageView) convertView.findViewById(R.id.user_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
			holder.addressText = (TextView) convertView.findViewById(R.id.user_address);
			holder.rateText = (TextView) convertView.findViewById(R.id.haoping_rate);
			holder.goodrateText = (TextView) convertView.findViewById(R.id.goodpercent_rate);
			holder.anZongNumText = (TextView) convertView.findViewById(R.id.answer_zongnum);
			holder.zhiweiText = (TextView) convertView.findViewById(R.id.user_zhiwei);
			holder.answerNumText = (TextView)convertView.findViewById(R.id.answer_num);
			holder.statusView = (ImageView) convertView.findViewById(R.id.doctor_status);
			holder.tagslayout = (LinearLayout)convertView.findViewById(R.id.doctor_tags);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ExpertInfo mExpertInfo = getItem(position);
		String avatar = mExpertInfo.ravatar;

		// The same placeholder is shown while the thumbnail loads and if loading fails.
		mImageLoader.get(Utils.getThumbImageUrl(avatar), ImageLoader.getImageListener(holder.imageView, R.drawable.ic_gdf_gray_small,
				R.drawable.ic_gdf_gray_small));

		
		if(mExpertInfo.position.isEmpty()){
			holder.addressText.setText(R.string.address_empty);
		}else{
		holder.addressText.setText(mExpertInfo.position);
		}
		holder.nameText.setText(mExpertInfo.rname);
		holder.zhiweiText.setText(mExpertInfo.position);
		holder.addressText.setText(mExpertInfo.location);
		// Each number gets a fixed suffix; for example, goodpercet 98 shows as 98%.
		holder.goodrateText.setText(mExpertInfo.goodpercet+"%");
		holder.anZongNumText.setText(mExpertInfo.replyNum+"次");
		holder.rateText.setText(mExpertInfo.rate5+"次");
		holder.answerNumText.setText(mExpertInfo.wreplyNum+"次");
		// An expert_type of 0 to 3 picks one of four icons, and any other value falls back to the
		// type 0 icon.
		if(mExpertInfo.expert_type==0){
			holder.statusView.setImageResource(R.drawable.ic_doctor);
		}else if(mExpertInfo.expert_type==1){
			holder.statusView.setImageResource(R.drawable.icon_xunlianshi);
		}else if(mExpertInfo.expert_type==2){
			holder.statusView.setImageResource(R.drawable.icon_meirongshi);
		}else if(mExpertInfo.expert_type==3){
			holder.statusView.setImageResource(R.drawable.icon_yingyangshi);
		}else{
			holder.statusView.setImageResource(R.drawable.ic_doctor);
		}
	    // recycled rows must not keep the previous item's tag icons
	    holder.tagslayout.removeAllViews();
	    // Null or empty tags leave the row with no tag icons.
	    if(mExpertInfo.tags!=null && !mExpertInfo.tags.isEmpty()){
	    // Splitting on commas does no trimming, so "0,3" adds two icons, while " 3" or an unknown
	    // value such as "7" adds none; a repeated value adds its icon again.
	    String[] tags=mExpertInfo.tags.split(",");
	    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	    // Every icon gets a 4dp left margin, converted to pixels by Utils.dp2px.
	    lp.leftMargin=Utils.dp2px(mContext, 4);
		for(int i=0;i<tags.length;i++){
			if("0".equals(tags[i])){
				ImageView iv = new ImageView(mContext);
				iv.setImageResource(R.drawable.icon_cai_shouyiping);
				holder.tagslayout.addView(iv, lp);
			}
			if("1".equals(tags[i])){
				ImageView iv = new ImageView(mContext);
				iv.setImageResource(R.drawable.icon_meng_shouyiping);
				holder.tagslayout.addView(iv, lp);
			}
			if("2".equals(tags[i])){
				ImageView iv = new ImageView(mContext);
				iv.setImageResource(R.drawable.icon_nuan_shouyiping);
				holder.tagslayout.addView(iv, lp);
			}
			if("3".equals(tags[i])){
				ImageView iv = new ImageView(mContext);
				iv.setImageResource(R.drawable.icon_shuai_shouyiping);
				holder.tagslayout.addView(iv, lp);
			}
			
		}
	}
		return convertView;
	}

	/**
	 * Kept in the row's tag so that findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	class ViewHolder {
		CircleImageView imageView;
		ImageView statusView;
		TextView nameText;
		TextView zhiweiText;
		TextView addressText;
		TextView rateText;
		TextView goodrateText;
		TextView anZongNumText;
		TextView answerNumText;
		LinearLayout tagslayout;
	}
	

}
