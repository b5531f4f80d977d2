/*
 * Renders one hospital's details into an inflated vertical header: logo, name, rating, service-tag
 * icons, opening time, address, introduction and a dial button. Data comes in one of two ways.
 * setupView fills the views directly, or setHospitalId posts the id and onResponse passes any
 * returned hospital back into setupView with the non-owner defaults. The owner variant adds a
 * verification-status row and a settings button that forwards clicks to the stored listener.
 * mHospital is set by both setupView and onResponse, and the phone button later reads it.
 */
package com.taltatia.ddoctor.find;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.RatingView;
import com.taltatia.ddoctor.member.TagItem;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.model.HospitalDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HospitalInfoHeader extends LinearLayout implements
		Response.Listener<HospitalDoc>, Response.ErrorListener {

	private long mHospitalId;

	private OnSettingsClickedListener mListener;

	/**
	 * Maps service-tag ids to the icon drawn above each tag. An id with no entry makes
	 * SparseIntArray return 0, so that tag is drawn without an icon.
	 */
	private SparseIntArray mIconArray;

	private Hospital mHospital;

	public HospitalInfoHeader(Context context) {
		this(context, null);
	}

	public HospitalInfoHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		LayoutInflater.from(context).inflate(R.layout.hospital_header_layout,
				this);

		mIconArray = new SparseIntArray(4);
		mIconArray.put(1, R.drawable.house);
		mIconArray.put(4, R.drawable.wash);
		mIconArray.put(5, R.drawable.house);
		mIconArray.put(6, R.drawable.shopping);
	}

	/**
	 * Stores the id and posts the info request at once. The header stays unfilled until onResponse
	 * runs, and an error leaves it unchanged.
	 */
	public void setHospitalId(long id) {
		mHospitalId = id;
		request();
	}

	public void setupView(Hospital hospital) {
		setupView(hospital, false, null);
	}

	/**
	 * Fills every child of the inflated layout from the hospital; isMine switches on the
	 * owner-only status row and settings button. init must already have inflated the layout,
	 * because every view is found with findViewById.
	 */
	@SuppressWarnings("deprecation")
	public void setupView(Hospital hospital, boolean isMine,
			OnSettingsClickedListener listener) {
		mListener = listener;
		mHospital = hospital;
		mHospitalId = hospital.hid;
		final Context context = getContext();
		final Resources res = getResources();
		LinearLayout reviewLayout = (LinearLayout) findViewById(R.id.item_layout);
		if (isMine) {
			this.setClickable(true);
			ImageView statusView = (ImageView) findViewById(R.id.icon_status);
			TextView statusText = (TextView) findViewById(R.id.label_verify_status);
			// Status 0 shows verifying and 1 shows verified. Any other value shows failure with
			// verifyInfo appended after a comma, so status 2 with verifyInfo "photo unclear" shows
			// the fail string followed by ",photo unclear".
			int status = hospital.status;
			if (status == 0) {
				statusView.setImageResource(R.drawable.status_verifying);
				statusText.setTextColor(0xFFFFC000);
				statusText.setText(R.string.verifying);
			} else if (status == 1) {
				statusView.setImageResource(R.drawable.status_ok);
				statusText.setTextColor(0xFFFFC000);
				statusText.setText(R.string.verify_ok);
			} else {
				statusView.setImageResource(R.drawable.status_fail);
				statusText.setTextColor(getResources().getColor(
						R.color.main_color));
				statusText.setText(context.getString(R.string.verify_fail)
						+ ","
						+ hospital.verifyInfo);
			}
			reviewLayout.setVisibility(View.VISIBLE);
		} else {
			reviewLayout.setVisibility(View.GONE);
		}
		NetworkImageView hospitalImage = (NetworkImageView) findViewById(R.id.hospital_image);
		hospitalImage.setImageUrl(Utils.getThumbImageUrl(hospital.logo),
				NetworkRequest.getImageLoader());

		TextView label = (TextView) findViewById(R.id.label_name);
		label.setText(hospital.name);

		RatingView ratingView = (RatingView) findViewById(R.id.rating_view);
		ratingView.setRating(hospital.rate);

		String serviceTags = hospital.serviceTag;
		LinearLayout tagLayout = (LinearLayout) findViewById(R.id.tag_layout);
		if (!TextUtils.isEmpty(serviceTags)) {
			List<TagItem> tagList = Config.getItemTags(context);
			if (tagList != null && tagList.size() > 0) {
				// Only tags with subType 1 go into the map, so each comma-separated id can be
				// looked up directly by id to get its name.
				Map<Integer, String> tagsMap = new HashMap<Integer, String>();
				for (TagItem item : tagList) {
					if (item.subType == 1) {
						tagsMap.put(item.id, item.name);
					}
				}
				// For example, "1,2,6" yields three ids: 2 is skipped, and 1 and 6 become text
				// views with the house and shopping icons. Integer.valueOf throws
				// NumberFormatException for any entry that is not an integer.
				String[] arr = serviceTags.split(",");
				int len = arr.length;
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						int itemId = Integer.valueOf(arr[i]);
						if (itemId == 2 || itemId == 3) {
							continue;
						}
						String text = tagsMap.get(itemId);
						TextView textView = Utils.generateTextView(context,
								text, res.getColor(R.color.text_color), 13.0f);
						textView.setCompoundDrawablePadding(Utils.dp2px(
								context, 10.0f));
						textView.setCompoundDrawablesWithIntrinsicBounds(0,
								mIconArray.get(itemId), 0, 0);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
						// The index test spaces neighbouring tags 18dp apart and leaves the margin
						// off only the entry at the last array position.
						if (i < len - 1) {
							lp.rightMargin = Utils.dp2px(context, 18.0f);
						}
						tagLayout.addView(textView, lp);
					}
					// Visibility is set here only when Config returns a non-empty tag list;
					// otherwise tagLayout keeps whatever visibility it already had.
					tagLayout.setVisibility(View.VISIBLE);
				}
			}
		} else {
			tagLayout.setVisibility(View.GONE);
		}
		ImageButton button = (ImageButton) findViewById(R.id.btn_settings);
		button.setVisibility(isMine ? View.VISIBLE : View.GONE);
		if (isMine) {
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null)
						mListener.onSettingsClicked();
				}
			});
		}
		
		// This overrides the visibility set above: owners do not see the settings button while
		// their hospital is still being verified (status 0), and see it for any other status.
		if(!isMine || hospital.status == 0){
			button.setVisibility(View.GONE);
		}else{
			button.setVisibility(View.VISIBLE);
		}

		String openTime = hospital.openTime;
		if (TextUtils.isEmpty(openTime)) {
			openTime = res.getString(R.string.information_none);
		}
		label = (TextView) findViewById(R.id.label_time);
		label.setText(openTime);

		String address = hospital.address;
		if (TextUtils.isEmpty(address)) {
			address = res.getString(R.string.address_empty);
		}
		label = (TextView) findViewById(R.id.label_place);
		label.setText(address);

		String desc = hospital.introduction;
		if (TextUtils.isEmpty(desc)) {
			desc = res.getString(R.string.information_none);
		}
		// Html.fromHtml wraps the introduce label in a black font tag so the label alone is black,
		// and the description follows after the full-width colon. The description text is parsed
		// as HTML as well.
		desc = "<font color='#000000'>" + res.getString(R.string.introduce)
				+ "</font>：" + desc;
		label = (TextView) findViewById(R.id.label_desc);
		label.setText(Html.fromHtml(desc));

		View phoneView = findViewById(R.id.btn_phone);
		phoneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeCall();
			}
		});
	}

	/**
	 * Opens the dialer with the number filled in rather than placing the call, and does nothing
	 * when the phone is null or empty. NEW_TASK lets the activity start even when the view's
	 * context is not an Activity.
	 */
	private void makeCall() {
		String phone = mHospital.phone;
		if (!TextUtils.isEmpty(phone)) {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:" + phone));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}

	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("hid", String.valueOf(mHospitalId));
		NetworkRequest.post("http://api.example/hospital/v1/info", params,
				HospitalDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

	/**
	 * Ignores a null response or null data. A non-null hospital replaces mHospital and re-renders
	 * as a non-owner view, which also sets the listener to null.
	 */
	@Override
	public void onResponse(HospitalDoc response) {
		if (response != null && response.data != null) {

			mHospital = response.data.hospital;
			if (mHospital != null) {
				setupView(mHospital);
			}
		}
	}

	/**
	 * Called when the owner taps the settings button.
	 */
	public interface OnSettingsClickedListener {
		public void onSettingsClicked();
	}
}
