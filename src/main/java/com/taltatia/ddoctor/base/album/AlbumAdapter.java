/*
 * Supplies the album ViewPager with one AlbumImage page per PicModel and loads each picture into
 * it through Glide. Each page gets its own SimpleTarget that drives what the page shows: a
 * spinning loading icon, a failure icon, or the bitmap in MATRIX scale mode so AlbumPager can pan
 * and zoom it. A remote link is preferred over a local file path, and a grey background is shown
 * when the model has neither.
 */
package com.taltatia.ddoctor.base.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.model.PicModel;

import java.io.File;
import java.util.List;

/**
 * AlbumActivity ViewPager的Adapter
 * 
 */
class AlbumAdapter extends BaseAlbumAdapter {
	
	
	public AlbumAdapter(Context context, List<PicModel> urlList) {
		super(context, urlList);
	}

	@Override
	public int getCount() {
		// A null list is treated as empty, so the pager shows no pages instead of failing.
		return mUrlList == null ? 0 : mUrlList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final AlbumImage image = new AlbumImage(mContext);
		container.addView(image);
		// The target is stored on the image itself, so the callbacks below always update the page
		// they were created for.
		image.target = new SimpleTarget<Bitmap>() {

			@Override
			public void onLoadStarted(Drawable placeholder) {
				// CENTER keeps the loading icon at its own size while it spins, rather than
				// scaling it to fill the page.
				image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(R.drawable.loading);
                Animation operatingAnim = AnimationUtils.loadAnimation(mContext, R.anim.loading);
                LinearInterpolator lin = new LinearInterpolator();
                operatingAnim.setInterpolator(lin);
                image.startAnimation(operatingAnim);
			}

			@Override
			public void onLoadFailed(Exception e, Drawable errorDrawable) {
				image.clearAnimation();
				image.setScaleType(ImageView.ScaleType.CENTER);
				image.setImageResource(R.drawable.ic_loading_fail);
			}

			@Override
			public void onResourceReady(Bitmap resource,
					GlideAnimation<? super Bitmap> glideAnimation) {
				image.clearAnimation();
				// MATRIX hands placement over to the image matrix, which AlbumPager reads and
				// moves while panning and zooming.
				image.setScaleType(ImageView.ScaleType.MATRIX);
				image.setImageBitmap(resource);
			}
		};
		// A position outside the list still returns an added but empty page, keeping
		// instantiateItem and destroyItem paired.
		if (mUrlList != null && position < mUrlList.size()) {
			PicModel url = mUrlList.get(position);
			if (!TextUtils.isEmpty(url.srcLink)) {// 优先从网络加载
				Glide.with(DogDoctor.instance()).load(url.srcLink).asBitmap().into(image.target);
			} else if (!TextUtils.isEmpty(url.srcPath)){
				Glide.with(DogDoctor.instance()).load(new File(url.srcPath)).asBitmap().into(image.target);
			}else{
				image.setImageResource(R.drawable.master_bg_grey);
			}
		}
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the AlbumImage returned by instantiateItem, so the cast to View holds.
		container.removeView((View) object);
	}
}
