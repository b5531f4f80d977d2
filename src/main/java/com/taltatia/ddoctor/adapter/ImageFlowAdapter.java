/*
 * Shows banner images as swipeable pages and opens a screen when a banner is tapped. Each page is
 * an inflated layout whose image is loaded from the banner's picurl by the shared Volley
 * ImageLoader and tagged with its BannerData. One shared click listener reads that tag and builds
 * an Intent from the banner's type and acurl. It starts an activity only when one of its branches
 * has set a target class.
 */
package com.taltatia.ddoctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.find.IFAWActivity;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.BannerModel.BannerData;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class ImageFlowAdapter extends PagerAdapter {

	
	private Context mContext;
	private LayoutInflater mInflater;
	private List<BannerData> mImageIds;
	/**
	 * While an image loads, and if loading fails, the same gray placeholder drawable is shown.
	 */
	private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
	
	public ImageFlowAdapter(Context context)
	{
		
	}
	
	public ImageFlowAdapter(Context context,List<BannerData> mImageIds)
	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.mImageIds = mImageIds;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without a parent, so the view is added to the container by hand below. The
		// returned view is the page key that isViewFromObject and destroyItem compare against and
		// remove.
		View view = mInflater.inflate(R.layout.guide_layout, null);
		ImageView imageView = (ImageView)view.findViewById(R.id.image_view);
		imageView.setClickable(true);
		mImageLoader.get(mImageIds.get(position).picurl, ImageLoader.getImageListener(imageView, R.drawable.ic_gdf_gray_small,
				R.drawable.ic_gdf_gray_small));
		
		container.addView(view);
		// The tag tells the shared listener which banner was tapped.
		imageView.setTag(mImageIds.get(position));
		imageView.setOnClickListener(cl);
		return view;
	}

	@Override
	public int getCount() {
		return mImageIds.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View)object);
	}
	
	View.OnClickListener cl = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getTag() == null)
				return;
		
			BannerData item =(BannerData) v.getTag();
			Intent it = new Intent();
			if(item.type.equals("web")){
				it.putExtra("url", item.acurl);
				it.putExtra("name", item.acname);
				it.setClass(mContext, CouponWebActivity.class);
			}else if(item.type.equals("local")){
				if(item.acurl.equals("walk")){
					Bundle b=new Bundle();
					b.putInt("tab_index", 3);
					it.putExtras(b);
					it.setClass(mContext, MainActivity.class);
				}else if(item.acurl.contains("post")){
					// Drops the first five characters and parses the rest, e.g. "post/123" gives
					// 123. A non-numeric remainder throws NumberFormatException.
					it.putExtra("post_id",Long.parseLong(item.acurl.substring(5, item.acurl.length())));
					it.setClass(mContext, PostDetailActivity.class);
				}else if(item.acurl.contains("ifaw")){
					// A user who is not logged in sees a toast and goes to the login screen.
					if(!Config.isLogin(mContext)){
						Utils.showToast(mContext, R.string.login_guide_tip);
						it.setClass(mContext, LoginActivity.class);
					}else{
						it.setClass(mContext, IFAWActivity.class);
					}
				}
			}
			// The component is set only when a branch matched, so unknown types or acurl values do
			// nothing.
			if (it.getComponent() != null)
				mContext.startActivity(it);
		
		}
	};
}
