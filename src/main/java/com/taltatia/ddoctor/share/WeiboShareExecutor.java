/*
 * Sends share content to the installed Weibo app through the Weibo SDK, using the IWeiboShareAPI
 * that the constructor creates and registers. share() checks the app's reported support level and
 * takes one of two paths. At 10351 or above it uses the multi-message path: an image is first
 * loaded from the share's image URL with Glide, and doShare then builds the text, optional webpage
 * and thumbnail image objects. Below that level it sends a single webpage message. If the app does
 * not support the API at all, a toast is shown instead.
 */
package com.taltatia.ddoctor.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.KeyConstants;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

public class WeiboShareExecutor extends ShareExecutor {
	
	private IWeiboShareAPI mWeiboShareAPI = null;
	private Activity mActivity = null;
	
	public WeiboShareExecutor(Activity activity) {
		mActivity = activity;
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, KeyConstants.getWeiboAppKey());
		// Registration follows creation, so the executor must be constructed before any share()
		// call reaches sendRequest.
		mWeiboShareAPI.registerApp();
	}

	/**
	 * With no image URL, doShare runs right away with a null bitmap. Otherwise it runs from the
	 * Glide callback, with the loaded bitmap or with null on failure, so the share still goes out
	 * without the remote image.
	 */
	private void sendMultiMessage(final ShareItem shareItem) {
		SimpleTarget<Bitmap> target = new SimpleTarget<Bitmap>() {
			@Override
			public void onLoadFailed(Exception e, Drawable errorDrawable) {
				doShare(shareItem, null);
			}

			@Override
			public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
				doShare(shareItem, resource);
			}
		};
		if (TextUtils.isEmpty(shareItem.shareImageUrl)) {
			doShare(shareItem, null);
		} else {
			// Glide is given DogDoctor.instance() here, not mActivity.
			Glide.with(DogDoctor.instance())
					.load(shareItem.shareImageUrl)
					.asBitmap()
					.into(target);
		}
	}


	/**
	 * The webpage object is attached only when the web URL is non-empty. Text and image are always
	 * set, and getImageObj supplies a bundled image when the bitmap is null.
	 */
	private void doShare(ShareItem shareItem, Bitmap bitmap) {
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		if (!TextUtils.isEmpty(shareItem.getShareWebUrl())) {
			weiboMessage.mediaObject = getWebpageObj(shareItem);
		}
		weiboMessage.textObject = getTextObj(shareItem);
		weiboMessage.imageObject = getImageObj(bitmap);

		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// The transaction id is the current millisecond timestamp written as a decimal string.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		mWeiboShareAPI.sendRequest(request);
	}
	
	/**
	 * This message carries only the webpage object, with no text or image. It is built even when
	 * the web URL is empty, unlike in doShare.
	 */
	private void sendSingleMessage(final ShareItem book) {
		// 1. Build the Weibo message.
		WeiboMessage weiboMessage = new WeiboMessage();
		weiboMessage.mediaObject = getWebpageObj(book);

		// 2. Build the request.
		SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.message = weiboMessage;

		// 3. Send the request.
		mWeiboShareAPI.sendRequest(request);
	}

	/**
	 * Title and default text are fixed strings and the description comes from shareTitle. The
	 * thumbnail is always the bundled share drawable, and each call gets a fresh GUID as its
	 * identify value.
	 */
	private WebpageObject getWebpageObj(ShareItem shareItem) {
		WebpageObject mediaObject = new WebpageObject();
		mediaObject.identify = Utility.generateGUID();
		mediaObject.title = "分享链接";
		mediaObject.description = shareItem.shareTitle;

		// 设置 Bitmap 类型的图片到网页对象里
		Bitmap b = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.share);
		mediaObject.setThumbImage(b);
		mediaObject.actionUrl = shareItem.getShareWebUrl();
		mediaObject.defaultText = "分享链接";

		return mediaObject;
	}

	private ImageObject getImageObj(Bitmap bitmap) {
		ImageObject imageObject;
		// Side length in pixels of the square image sent in every case.
		final int WX_THUMB_SIZE = 120;
		if (bitmap == null) {
			Bitmap resBitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.share);
			final Bitmap thumbBmp = Bitmap.createScaledBitmap(resBitmap, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
			resBitmap.recycle();
			imageObject = new ImageObject();
			imageObject.setImageObject(thumbBmp);
		} else {
			// Centre-crops to a square before scaling. For example, 300x200 gives size 200, x = 50
			// and y = 0, which is then scaled to 120x120.
			int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
			int x = (bitmap.getWidth() - size) / 2;
			int y = (bitmap.getHeight() - size) / 2;
			Bitmap squaredBitmap = Bitmap.createBitmap(bitmap, x, y, size, size);
			final Bitmap thumbBmp = Bitmap.createScaledBitmap(squaredBitmap, WX_THUMB_SIZE, WX_THUMB_SIZE, true);
			// createBitmap / createScaledBitmap may hand back their source unchanged
			if (squaredBitmap != thumbBmp && squaredBitmap != bitmap) {
				squaredBitmap.recycle();
			}
			imageObject = new ImageObject();
			imageObject.setImageObject(thumbBmp);
		}
		return imageObject;
	}


	private TextObject getTextObj(ShareItem shareBook) {
		TextObject textObject = new TextObject();
		textObject.text = shareBook.shareTitle;
		return textObject;
	}

	@Override
	public void share(int cmd, ShareItem shareInfo, BaseActivity activity) {
		// The toast uses mActivity from the constructor rather than the activity passed in here.
		if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
			if (mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351) {
				sendMultiMessage(shareInfo);
			} else {
				sendSingleMessage(shareInfo);
			}
		} else {
			Toast.makeText(mActivity, R.string.weibo_not_support, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void release(Activity context) {
		
	}

}
