/*
 * Opens the image viewer for a clicked view: the view's default tag names the tapped image and an
 * optional list tag names the whole set, each turned into a URL by Utils.getImageUrl and passed in
 * the Intent.
 */
package com.taltatia.ddoctor.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taltatia.ddoctor.ImageActivity;
import com.taltatia.ddoctor.R;

import java.util.ArrayList;
import java.util.List;

public class ImageClickedListener implements View.OnClickListener {
	private Context mContext;
	
	public ImageClickedListener(Context context) {
		mContext = context;
	}
	
	@Override
	public void onClick(View v) {
		// A view with no default tag does nothing when clicked.
		if (null == v.getTag()) {
			return;
		}
		String url = Utils.getImageUrl((String)v.getTag());
		ArrayList<String> imageList = new ArrayList<String>();
		// Without a list tag, the viewer gets a one-item list holding only the clicked image.
		Object obj = v.getTag(R.id.image_list_tag);
		if (null != obj) {
			List<String> list = (List<String>) obj;
			for (String pid:list) {
				imageList.add(Utils.getImageUrl(pid));
			}
		} else {
			imageList.add(url);
		}

		Intent intent = new Intent(mContext, ImageActivity.class);
		intent.putExtra("imgsrc", url);
		intent.putStringArrayListExtra("images", imageList);
		mContext.startActivity(intent);
	}
}
