/*
 * Shows an examination coupon screen. On create it posts the examine id from the launching intent,
 * and the CouponDoc response fills the container with the coupon, hospital card, check items,
 * activity rules and a tip, in that order. Sharing needs a loaded order and coupon info: it loads
 * the coupon picture, composes a share image on a background thread, then returns to the main
 * looper to close the progress dialog and open a share popup. The report button offers a QR scan,
 * and a matching scan opens the report screen for the same examine id.
 */
package com.taltatia.ddoctor.health;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.member.RatingView;
import com.taltatia.ddoctor.model.GeoInfo;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ConfirmDialog;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as its own Volley success and error listener for the order request, so onResponse and
 * onErrorResponse are the only ways the loading view started in request() is resolved.
 */
public class CouponActivity extends BaseActivity implements
		Response.Listener<CouponDoc>, Response.ErrorListener {

	/**
	 * Pairs the scan launched in showConfirmDialog with the result checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_SCAN = 123;

	/**
	 * Holds -1 when the intent has no examine_id extra; the value is sent to the server and passed
	 * on to the report screen as it is.
	 */
	private int mExamineId;
	private SharePDPopupWindow mShareDialog;
	/**
	 * Set by onResponse and read later by share and by the image thread; both stay null until a
	 * successful response arrives.
	 */
	private ExamineOrder mOrder;
	private CouponInfo mCouponInfo;
	/**
	 * A new dialog is created on each share and is dismissed on the load failure paths or in
	 * shareCouponImage.
	 */
	private ProgressingDialog mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_details);
		BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(R.string.examine_coupon);

		Button btn = Utils.generateButton(this, R.string.share_coupon);
		titleBar.setRightView(btn);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});

		Bundle extras = getIntent().getExtras();
		mExamineId = extras.getInt("examine_id", -1);
		request();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so a change to the uploaded flag made while another screen was
		// in front is shown when the user returns.
		Button reportBtn = (Button) findViewById(R.id.report_button);
		boolean uploaded = Config.getReportUploaded(this);
		reportBtn.setVisibility(uploaded ? View.GONE : View.VISIBLE);
	}

	public void share() {
		// Sharing is ignored until onResponse has supplied both the order and the coupon info,
		// because the share image is built from them.
		if (mCouponInfo == null || mOrder == null) return;
		mProgress = new ProgressingDialog(this);
		mProgress.setMessage(getString(R.string.loading));
		mProgress.show();

		ImageLoader loader = NetworkRequest.getImageLoader();
		String pic = mCouponInfo.pic;
		// Every callback path that produces no bitmap dismisses the progress dialog, so it cannot
		// stay on screen after a failed image load.
		loader.get(Utils.getImageUrl(pic), new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				Bitmap bmp = response.getBitmap();
				if (bmp != null) {
					processCouponImage(bmp);
				} else {
					mProgress.dismiss();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				mProgress.dismiss();
			}
		});
	}

	private void processCouponImage(Bitmap bmp) {
		final String url = "http://www.dogclinic.example/share.php?checkup="
				+ Config.getUserId(this);
		final Bitmap bitmap = bmp;
		// The share image is composed off the main thread, and the result comes back through a
		// main-looper Handler.
		Thread t = new Thread() {
			public void run() {
				CouponImageMaker imageMaker = new CouponImageMaker();

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd",
						Locale.CHINA);
				// The birthday field is multiplied by 1000 because Date takes milliseconds, so a
				// stored 1500000000 becomes 1500000000000 ms before formatting.
				String date = format.format(new Date(mOrder.birthday * 1000L));
				// Slot 0 is left null here and filled just below with the formatted identify
				// number. The sex line uses the boy string only when dogSex is 1; any other value
				// gives the girl string.
				String[] titles = new String[] {
						null,
						getString(R.string.dog_nickname) + mOrder.dogName,
						getString(R.string.dog_sex)
								+ getString(mOrder.dogSex == 1 ? R.string.tpl_boy
										: R.string.tpl_girl),
						getString(R.string.dog_birthday) + date };
				titles[0] = getString(R.string.identify_number, mOrder.uniqueCode);

				imageMaker.setCouponInfo(titles, bitmap, url);
				final String filePath = imageMaker.getCouponImagePath();
				// shareCouponImage dismisses a dialog and shows a popup, so it is posted to the
				// main looper rather than run on this worker thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						shareCouponImage(filePath);
					}
				});
			}
		};
		t.start();
	}

	private void shareCouponImage(String imagePath) {
		mProgress.dismiss();
		// The popup is built only on the first share. Later shares reuse it together with the
		// image path captured then.
		if (mShareDialog == null) {
			ShareItem shareItem = new ShareItem();
			shareItem.shareTitle = getString(R.string.coupon_share_title);
			shareItem.shareSingleDesc = getString(R.string.coupon_share_title);
			shareItem.shareDesc = getString(R.string.coupon_share_content);
			shareItem.shareImageUrl = imagePath;
			shareItem.shareUrl = "http://www.dogclinic.example/share.php?checkup="
					+ Config.getUserId(this);
			mShareDialog = new SharePDPopupWindow(this, shareItem);
		}

		mShareDialog.show();
	}

	private void request() {
		// The loading view shown here is hidden by onResponse or replaced through setError in
		// onErrorResponse.
		showLoadingView();

		Map<String, String> params = new HashMap<String, String>();
		params.put("examineid", String.valueOf(mExamineId));
		NetworkRequest.post("http://app.dogclinic.example/hospital/v2/examineorderbyidget", params, CouponDoc.class,
				this, this);
	}

	public void onErrorResponse(VolleyError error) {
		setError();
	}

	@Override
	public void onResponse(CouponDoc response) {
		// When the response or its data is null, nothing is added, but the loading view is still
		// hidden below.
		if (response != null && response.data != null) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.container_view);

			// coupon view
			mOrder = response.data.order;
			mCouponInfo = response.data.couponInfo;
			// The coupon view is added only when an order exists; mCouponInfo is passed even if it
			// is null.
			if (mOrder != null) {
				String username = Config.getUserPhone(this);
				if (TextUtils.isEmpty(username)) {
					username = "" + Config.getUserId(this);
				}
				CouponView couponView = new CouponView(this);
				couponView.setCouponInfo(mOrder, mCouponInfo);
				layout.addView(couponView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			// hospital info
			Hospital hospital = response.data.hospital;
			// This single params object, with a 7dp top margin, is shared by the hospital card,
			// the check item list and the rules view.
			LinearLayout.LayoutParams mLlp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			mLlp.topMargin = dp2px(7);
			if (hospital != null) {
				View hospitalView = getHospitalView(hospital);
				layout.addView(hospitalView, mLlp);
			}

			// check item list
			List<CheckItem> items = response.data.itemList;
			// An empty or missing item list adds no check item view.
			if (items != null && items.size() > 0) {
				CheckItemListView checkItemListView = new CheckItemListView(this);
				checkItemListView.setItemList(items);

				layout.addView(checkItemListView, mLlp);
			}

			// activity content
			String content = mCouponInfo != null ? mCouponInfo.content : null;
			if (TextUtils.isEmpty(content)) {
				content = getString(R.string.coupon_right);
			}
			LinearLayout axcitivityInfo = getActivityInfoView(content);
			layout.addView(axcitivityInfo, mLlp);

			// notify tip
			mLlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			mLlp.gravity = Gravity.CENTER_HORIZONTAL;
			mLlp.topMargin = dp2px(20);
			mLlp.bottomMargin = dp2px(8);
			TextView tipView = Utils.generateTextView(this,
					R.string.examine_notify_tip, 0xFFF13B3B, 15);
			layout.addView(tipView, mLlp);
		}
		hideLoadingView();
	}

	private final View.OnClickListener mHospitalClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the hospital hid set in getHospitalView; a view without a tag does
			// nothing when clicked.
			Object tag = v.getTag();
			if (tag != null) {
				int hid = (Integer) tag;
				Intent intent = new Intent(CouponActivity.this,
						HospitalDetailActivity.class);
				intent.putExtra("hid", hid);
				startActivity(intent);
			}
		}
	};

	private RelativeLayout getHospitalView(Hospital hospital) {
		RelativeLayout hospitalLayout = (RelativeLayout) mInflater.inflate(
				R.layout.hospital_item_layout, null);

		hospitalLayout.setBackgroundResource(R.drawable.edit_text_bkg);

		// The hid is stored as the tag so the shared click listener can tell which hospital to
		// open.
		hospitalLayout.setTag(hospital.hid);
		hospitalLayout.setOnClickListener(mHospitalClickListener);

		RelativeLayout.LayoutParams vip = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		vip.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		vip.leftMargin = dp2px(8);
		vip.width = dp2px(10);
		// The arrow keeps a 20:26 width-to-height ratio, so a width of 20px gives a height of
		// (int)(20 * 26 / 20) = 26px.
		vip.height = (int) (vip.width * 26 * 1.0f / 20);
		Button button = (Button) hospitalLayout.findViewById(R.id.btn_chosen);
		button.setLayoutParams(vip);
		button.setBackgroundResource(R.drawable.arrow_right);
		button.setPadding(0, 0, 0, 0);
		button.setText("");

		NetworkImageView icon = (NetworkImageView) hospitalLayout
				.findViewById(R.id.hospital_icon);
		icon.setImageUrl(hospital.logo, NetworkRequest.getImageLoader());
		icon.setDefaultImageResId(R.drawable.ic_placeholder);

		TextView name = (TextView) hospitalLayout
				.findViewById(R.id.hospital_name);
		name.setText(hospital.name);

		TextView desc = (TextView) hospitalLayout
				.findViewById(R.id.hospital_desc);
		desc.setText(hospital.address);

		RatingView ratingView = (RatingView) hospitalLayout
				.findViewById(R.id.rating_view);
		ratingView.setRating(hospital.rate);

		// The distance line shows the unknown-distance text unless a stored location lets Utils
		// compute a real distance.
		String distanceUnknow = getString(R.string.distance_unknow);
		String distanceText = getString(R.string.distance, distanceUnknow);
		// distance
		GeoInfo info = Config.getGeoLocationInfo(this);
		if (info != null) {
			float distance = Utils.distance(hospital.latitude,
					hospital.longitude, info.latitude, info.longitude);
			distanceText = Utils.formatDistance(this, distance);
		}
		TextView distanceView = (TextView) hospitalLayout
				.findViewById(R.id.distance_view);
		distanceView.setText(distanceText);

		return hospitalLayout;
	}

	/**
	 * Builds the rules card: a 55dp title row, a 1px divider and the content text with 12dp
	 * padding on each side.
	 */
	private LinearLayout getActivityInfoView(String content) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundResource(R.drawable.edit_text_bkg);

		TextView title = Utils.generateTextView(this, R.string.activity_rules,
				0xFF333333, 15);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(dp2px(12), 0, 0, 0);
		layout.addView(title, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, dp2px(55)));

		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		layout.addView(Utils.getDividerView(this), dividerParams);

		TextView textView = Utils.generateTextView(this, content, 0xFF686767, 15);
		textView.setPadding(dp2px(12), dp2px(12), dp2px(12), dp2px(12));
		textView.setLineSpacing(dp2px(4), 1f);
		layout.addView(textView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		return layout;
	}

	/**
	 * The report button's click handler; it only asks for confirmation before any scan starts.
	 */
	public void onReportButtonClicked(View v) {
		showConfirmDialog();
	}

	private void showConfirmDialog() {
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage(getString(R.string.scan_tips))
				.setPositiveButton(getString(R.string.start_scan),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Starts a QR-only scan through the generic scan intent action;
								// its result comes back to onActivityResult with
								// REQUEST_CODE_SCAN.
								Intent intent = new Intent(
										"com.google.zxing.client.android.SCAN");
								intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
								startActivityForResult(intent, REQUEST_CODE_SCAN);
								// The dialog is closed after the scan has been launched; the
								// negative button is given no listener.
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancel), null);

		dialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only scan results that carry extras are handled; the result code is not checked, so a
		// result with no extras is ignored.
		if (REQUEST_CODE_SCAN == requestCode && data != null
				&& data.getExtras() != null) {
			String str = data.getExtras().getString("SCAN_RESULT");
			// The scanned text is compared with a fixed code, ignoring case. A match opens
			// ExamineReportActivity with the same examine_id, and anything else, including a null
			// result, shows the checksum error toast.
			if ("A7ZeUkjSNuGoT4KZVrOT".equalsIgnoreCase(str)) {
				Bundle extras = new Bundle();
				extras.putInt("examine_id", mExamineId);
				Intent intent = new Intent(this, ExamineReportActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
			} else {
				Utils.showToast(this, R.string.checksum_error);
			}
		}
	}
}
