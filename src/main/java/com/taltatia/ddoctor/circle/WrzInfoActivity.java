/*
 * Displays one image whose URL comes from the wrz extra, with a share button placed in the title
 * bar through setRightView. The NetworkImageView from the layout loads the image through the
 * shared Volley ImageLoader.
 */
package com.taltatia.ddoctor.circle;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * Show wrz data
 * 
 */
public class WrzInfoActivity extends BaseActivity {
	private ImageLoader mImageLoader;
	private String wrz;
	
	private final 	OnClickListener msharedClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wrz_info);
		setTitle(R.string.wrz);
		mImageLoader = NetworkRequest.getImageLoader();
		ImageButton shareBtn = Utils.generateImageButton(this);
		shareBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_share_blue));
		// View.setBackground needs API 16, hence the SuppressLint on onCreate.
		shareBtn.setBackground(getResources().getDrawable(R.drawable.item_highlight_bkg));
		shareBtn.setOnClickListener(msharedClickListener);
		setRightView(shareBtn);
		// The extra is used as a complete URL as given, not passed through Utils.getImageUrl.
		wrz = getIntent().getStringExtra("wrz");
		NetworkImageView image_view = (NetworkImageView) findViewById(R.id.image_view);
		image_view.setImageUrl(wrz, mImageLoader);
	}
}
