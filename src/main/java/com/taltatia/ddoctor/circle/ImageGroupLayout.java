/*
 * Shows up to three picture thumbnails side by side in equal-width cells. When the list holds more
 * than three pictures, it also puts a count label in the bottom-right corner. setImageList first
 * removes every child, so each call replaces what an earlier call drew. It then adds the strip
 * built by getImageGroup, and the label last so that it draws over the strip. Each cell is a
 * Volley NetworkImageView that loads a thumbnail URL through the shared ImageLoader from
 * NetworkRequest.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

public class ImageGroupLayout extends RelativeLayout {

	/**
	 * Caps the number of cells and also serves as the strip's weight sum, so a cell always takes a
	 * third of the width; with two pictures the third slot stays empty.
	 */
	private static final int MAX_IMAGE_COUNT = 3;

	public ImageGroupLayout(Context context) {
		super(context);
	}

	public ImageGroupLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageGroupLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageList(List<String> pics) {
		removeAllViews();
		Context context = getContext();

		// A null list throws NullPointerException here.
		int len = pics.size();

		addView(getImageGroup(context, pics), new LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The label shows the full total, not the hidden remainder: five pictures give three cells
		// and a label formatted with 5.
		if (len > MAX_IMAGE_COUNT) {
			TextView text = Utils.generateTextView(
					context,
					context.getString(R.string.image_count_text,
					len), 0xffffffff, 12f);
			text.setBackgroundResource(R.drawable.image_count_text_bkg);
			text.setGravity(Gravity.CENTER);
			int val = Utils.dp2px(context, 4);
			// Vertical padding is half the horizontal one: 4dp at the sides, 2dp at top and
			// bottom.
			text.setPadding(val, val / 2, val, val / 2);

			LayoutParams textLayout = new LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			textLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			textLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			addView(text, textLayout);
		}
	}

	private LinearLayout getImageGroup(Context context, List<String> pics) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setWeightSum(MAX_IMAGE_COUNT);

		ImageLoader mImageLoader = NetworkRequest.getImageLoader();

		int len = pics.size();
		if (len > MAX_IMAGE_COUNT) {
			len = MAX_IMAGE_COUNT;
		}

		// Width 0 with weight 1 lets the LinearLayout share the width out by weight rather than by
		// image size.
		for (int i = 0; i < len; i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT);
			lp.weight = 1;

			// Only gaps between cells get the 6dp margin; the last cell has none, so the row stays
			// flush on the right.
			if (i < len - 1) {
				lp.rightMargin = Utils.dp2px(context, 6);
			}

			String url = Utils.getThumbImageUrl(pics.get(i));

			NetworkImageView imageView = new NetworkImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageUrl(url, mImageLoader);
			// The default image shows while loading, the error image when the request fails.
			imageView.setDefaultImageResId(R.drawable.ic_placeholder);
			imageView.setErrorImageResId(R.drawable.image_placeholder);
			linearLayout.addView(imageView, lp);
		}
		return linearLayout;
	}

}
