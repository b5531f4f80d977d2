/*
 * Builds a coupon card: a picture scaled to the screen width, with the order's details and a QR
 * code laid over its bottom edge. setCouponInfo starts the flow by storing the order and either
 * decoding a placeholder at once or asking the shared Volley ImageLoader for the picture. The
 * loader's callbacks both end in setCouponImage, which records the size, adds the picture and then
 * builds the detail panel that creates mQRImageView. getSize reports zero until a picture has been
 * placed.
 */
package com.taltatia.ddoctor.health;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("NewApi")
public class CouponView extends RelativeLayout implements ImageListener {
	/**
	 * Pixel size of the coupon picture, set in setCouponImage; both stay 0 before then.
	 */
	private int mWidth, mHeight;
	/**
	 * Order whose details fill the panel; it must be set before any panel is built.
	 */
	private ExamineOrder mOrder;
	/**
	 * Created anew by each panel builder, so it is null until one of them has run.
	 */
	private ImageView mQRImageView;
	
	public CouponView(Context context) {
		super(context);
	}
	
	public CouponView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CouponView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The order is stored before loading starts because the image callbacks later read it to build
	 * the panel.
	 */
	public void setCouponInfo(ExamineOrder order, CouponInfo couponInfo) {
		mOrder = order;
		// A null info or an empty pic name uses the bundled placeholder and builds the view
		// synchronously.
		if (couponInfo == null || TextUtils.isEmpty(couponInfo.pic)) {
			setCouponImage(BitmapFactory.decodeResource(getResources(),
					R.drawable.ic_placeholder));
		} else {
			final ImageLoader imageLoader = NetworkRequest.getImageLoader();
			String url = Utils.getImageUrl(couponInfo.pic);
			// This view is the listener, so the result arrives in onResponse or onErrorResponse.
			imageLoader.get(url, this);
		}
	}
	
	/**
	 * Needs mQRImageView to exist already, which holds only after a panel builder has run.
	 */
	public void setQRCodeText(String text) {
		final Bitmap bitmap = Utils.getQrCode(text);
		if (bitmap != null) {
			mQRImageView.setImageBitmap(bitmap);
		} else {
			// When no code bitmap can be made, the slot still shows as a plain white square.
			mQRImageView.setBackgroundColor(Color.WHITE);
		}
	}
	
	/**
	 * Builds a full-width column of order lines, a 104dp QR code and a caption, and pins it to the
	 * bottom of this layout.
	 */
	private void setupOrderInfo() {
		Context context = getContext();
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(dp2px(15), dp2px(15), dp2px(15), dp2px(6));
		final int titleColor = 0xff4d0606;
		LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		String tmp = context.getString(R.string.identify_number, mOrder.uniqueCode);
		TextView tv = Utils.generateTextView(context, tmp, titleColor, 15);
		ll.addView(tv, linearLp);
		
		tmp = context.getString(R.string.dog_nickname) + mOrder.dogName;
		tv = Utils.generateTextView(context, tmp, titleColor, 15);
		ll.addView(tv, linearLp);
		
		// A dogSex of 1 selects the male label; any other value selects the female label.
		tmp = context.getString(R.string.dog_sex) + context.getString( mOrder.dogSex == 1 ? R.string.tpl_boy : R.string.tpl_girl);
		tv = Utils.generateTextView(context, tmp, titleColor, 15);
		ll.addView(tv, linearLp);
		
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		// birthday is treated as seconds. The L suffix keeps the product long, so values above
		// about 2,147,483 seconds cannot overflow int.
		tmp = format.format(new Date(mOrder.birthday * 1000L));
		tv = Utils.generateTextView(context, context.getString(R.string.dog_birthday) + tmp, titleColor, 15);
		ll.addView(tv, linearLp);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp2px(104), dp2px(104));
		llp.topMargin = dp2px(4);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		mQRImageView = new ImageView(context);
		mQRImageView.setScaleType(ScaleType.FIT_XY);
		ll.addView(mQRImageView, llp);
		
		String phone = Config.getUserPhone(context);
		// A null or empty phone falls back to the user id, so the QR payload always carries some
		// identifier.
		if (TextUtils.isEmpty(phone)) {
			phone = Config.getUserId(context) + "";
		}
		tmp = String.format("http://app.exam-service.example/exam/v1/list?phone=%s&examineid=%s", phone, mOrder.id);
		setQRCodeText(tmp);
		
		llp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.topMargin = dp2px(4);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		tv = Utils.generateTextView(context, R.string.show_check_code, titleColor, 15);
		ll.addView(tv, llp);
		
		RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(ll, lp);
	}
	
	/**
	 * A variant of the panel with white 12sp text pushed 175dp to the right, an extra breed line
	 * and a QR code offset 85dp. It is the variant that setCouponImage uses.
	 */
	private void setupOrderInfo2() {
		Context context = getContext();
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(dp2px(15), dp2px(10), dp2px(10), dp2px(6));
		final int titleColor = 0xffffffff;
		LinearLayout.LayoutParams linearLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		linearLp.leftMargin = dp2px(175);
		String tmp = context.getString(R.string.identify_number, mOrder.uniqueCode);
		TextView tv = Utils.generateTextView(context, tmp, titleColor, 12);
		ll.addView(tv, linearLp);
		
		tmp = context.getString(R.string.dog_nickname) + mOrder.dogName;
		tv = Utils.generateTextView(context, tmp, titleColor, 12);
		ll.addView(tv, linearLp);
		
		tmp = context.getString(R.string.dog_sex) + context.getString( mOrder.dogSex == 1 ? R.string.tpl_boy : R.string.tpl_girl);
		tv = Utils.generateTextView(context, tmp, titleColor, 12);
		ll.addView(tv, linearLp);
		
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		tmp = format.format(new Date(mOrder.birthday * 1000L));
		tv = Utils.generateTextView(context, context.getString(R.string.dog_birthday) + tmp, titleColor, 12);
		ll.addView(tv, linearLp);
		
		tmp = context.getString(R.string.dog_family) + Config.getDogTypeName(mOrder.dogFamily);
		tv = Utils.generateTextView(context, tmp, titleColor, 12);
		ll.addView(tv, linearLp);
		
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp2px(104), dp2px(104));
		llp.topMargin = dp2px(10);
		llp.leftMargin = dp2px(85);
		llp.bottomMargin = dp2px(32);
		llp.gravity = Gravity.CENTER_HORIZONTAL;
		mQRImageView = new ImageView(context);
		mQRImageView.setScaleType(ScaleType.FIT_XY);
		ll.addView(mQRImageView, llp);
		
		String phone = Config.getUserPhone(context);
		if (TextUtils.isEmpty(phone)) {
			phone = Config.getUserId(context) + "";
		}
		tmp = String.format("http://app.exam-service.example/exam/v1/list?phone=%s&examineid=%s", phone, mOrder.id);
		setQRCodeText(tmp);
		
		RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addView(ll, lp);
	}
	
	/**
	 * Scales the picture to the screen width minus 10dp on each side and keeps its aspect ratio.
	 * Example: a 1080px wide screen at density 3 gives 1080 - 30*2 = 1020 wide, and a 600x300
	 * bitmap then gets 1020*300/600 = 510 high.
	 */
	private void setCouponImage(Bitmap bitmap) {
		final int bw = bitmap.getWidth();
		final int bh = bitmap.getHeight();
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		mWidth = metrics.widthPixels - dp2px(10) * 2;
		mHeight = (int) (mWidth * bh * 1.0f / bw);
		
		ImageView imageView = new ImageView(getContext());
		imageView.setImageBitmap(bitmap);
		addView(imageView, new RelativeLayout.LayoutParams(mWidth, mHeight));
		
		// The panel is added after the picture, so it is drawn on top of it.
		setupOrderInfo2();
	}
	
	/**
	 * Returns a new Point each call, so callers cannot alter the stored size.
	 */
	public Point getSize() {
		return new Point(mWidth, mHeight);
	}

	@Override
	public void onResponse(ImageContainer response, boolean isImmediate) {
		// Volley may call this first with isImmediate true and a null bitmap while the request is
		// pending. That call is skipped, and the later call with the real bitmap builds the view.
		Bitmap bitmap = response.getBitmap();
		if (bitmap != null) {
			setCouponImage(bitmap);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// A failed load falls back to the same placeholder as a missing pic name.
		setCouponImage(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_placeholder));
	}
	
	/**
	 * Rounds to the nearest pixel. Example: at density 1.5, 15dp gives 22.5 + 0.5 = 23.0, which
	 * truncates to 23.
	 */
	private int dp2px(int dp) {
		float density = getContext().getResources().getDisplayMetrics().density;
		return (int) (density * dp + 0.5f);
	}

}
