/*
 * Lets the signed-in user fill in and submit a hospital application form, then shows that
 * application's review status in place of the form. On create it builds the option groups from
 * tags and restores any draft stored under "hospital_info", which onStop saves. It then posts for
 * the user's existing hospital; the HospitalDoc reply fills the form only when no draft map is
 * returned and swaps the form for a ReviewStatusView. The top-right button submits or returns to
 * editing depending on mVerifyStatus. A successful submit opens LicenseActivity with the returned
 * hid, and when that activity reports it has finished, the hospital is fetched again.
 */
package com.taltatia.ddoctor.member;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.model.HospitalDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the top-right button and the coordinate text, and as the Volley
 * listener for the hospital-info request; submit uses its own anonymous listeners.
 */
public class EditHospitalActivity extends BaseActivity implements
		View.OnClickListener, Response.Listener<HospitalDoc>, Response.ErrorListener {

	private EditText mEditName;
	private EditText mEditAddress;
	private EditText mEditPhone;
	private EditText mEditTime;
	private TextView mLocationText;
	private EditText mEditPresident;
	private EditText mEditNum;
	private EditText mEditInfo;


	private OptionsGroupView mScalesView;
	private OptionsGroupView mServicesView;
	private OptionsGroupView mFieldsView;

	private ScrollView mScrollView;

	/**
	 * -1 means the form is in editing mode; any other value is a ReviewStatusView status set by
	 * onResponse, and onClick reads it to choose between submitting and going back to editing.
	 */
	private int mVerifyStatus = -1;
	private ReviewStatusView mVerifyView;
	private FrameLayout mContainerView;
	private Button mSubmitButton;

	/**
	 * These keys name the form fields both in the request body and in the draft map, so
	 * getParameters, onResponse and restoreEditInfo must all use the same set.
	 */
	private static final String NAME = "name";
	private static final String ADDRESS = "address";
	private static final String PHONE = "phone";
	private static final String OPEN_TIME = "openTime";
	private static final String LATITUDE = "latitude";
	private static final String LONGITUDE = "longitude";

	private static final String TAG_SCALE = "scale";
	private static final String TAG_SERVICE = "serviceTags";
	private static final String TAG_FIELD = "main_department";

	private static final String PRESIDENT = "tech_president";
	private static final String DOCTOR_NUM = "visiting_staff";
	private static final String DESCRIPTION = "orientation";

	/**
	 * TagItem.subType values that initOptions sorts into the three option groups; a tag with any
	 * other subType is dropped.
	 */
	private static final int SUB_TAG_SERVICE = 1;
	private static final int SUB_TAG_SCALE = 2;
	private static final int SUB_TAG_BUSINESS = 3;

	private static final int TAG_NEXT_STEP = 103;
	private static final int TAG_LOCATION = 104;

	/**
	 * -1 marks a coordinate as not yet chosen: submit refuses to send while either value is -1,
	 * and getParameters leaves such a value out.
	 */
	private double mLat = -1;
	private double mLng = -1;

	public static final int REQUEST_CODE_LICENSE = 103;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hospital_join);
		setTitle(R.string.hospital_apply);

		// The button starts as "next step"; setVerifyStatus relabels it "edit", and setEditStatus
		// puts the original label back.
		mSubmitButton = Utils.generateButton(this, R.string.next_step);
		mSubmitButton.setTag(TAG_NEXT_STEP);
		mSubmitButton.setOnClickListener(this);
		setRightView(mSubmitButton);

		// Runs before restoreEditInfo so that the option groups already hold their tags when a
		// draft re-checks boxes in them.
		initOptions();

		TextView label = (TextView) findViewById(R.id.label_name);
		label.setText(Html.fromHtml(Utils.appendStar(getString(R.string.hospital_name))));

		mEditName = (EditText) findViewById(R.id.edit_name);
		mEditAddress = (EditText) findViewById(R.id.edit_address);

		mContainerView = (FrameLayout) findViewById(R.id.container_view);
		mScrollView = (ScrollView) findViewById(R.id.scroll_view);

		label = (TextView) findViewById(R.id.label_address);
		label.setText(Html.fromHtml(Utils.appendStar(getString(R.string.hospital_address))));

		label = (TextView) findViewById(R.id.label_coordinate);
		label.setText(Html.fromHtml(Utils.appendStar(getString(R.string.hospital_coordinate))));

		mEditPhone = (EditText) findViewById(R.id.edit_contacts);
		mEditTime = (EditText) findViewById(R.id.edit_time);

		mLocationText = (TextView) findViewById(R.id.text_coordinate);
		mLocationText.setTag(TAG_LOCATION);
		mLocationText.setOnClickListener(this);

		mEditPresident = (EditText) findViewById(R.id.edit_president);
		mEditNum = (EditText) findViewById(R.id.edit_doctor_number);
		mEditInfo = (EditText) findViewById(R.id.edit_info);

		// The draft is restored before the request, so onResponse finds this map and does not
		// overwrite the user's unsent edits with server data.
		Map<String, String> map = Config.getEditInfo(this, "hospital_info");
		if (map != null && map.size() > 0)
			restoreEditInfo(map);

		request();
	}

	/**
	 * Measures the scale label at 15 scaled pixels and pads each option group by the rest of a 100
	 * dp column, so the groups line up. For example, at density 2 with a 120 px label, the padding
	 * is 200 - 120 = 80 px.
	 */
	private void initOptions() {
		Paint paint = new Paint();
		paint.setTextSize(15 * mDensity);
		String text = getString(R.string.hospital_scale);
		float textWidth = paint.measureText(text);

		int paddingLeft = (int) (100 * mDensity - textWidth);

		mScalesView = (OptionsGroupView) findViewById(R.id.scale_options);
		mServicesView = (OptionsGroupView) findViewById(R.id.service_options);
		mFieldsView = (OptionsGroupView) findViewById(R.id.field_options);
		mScalesView.setPadding(paddingLeft, 0, 0, 0);
		mServicesView.setPadding(paddingLeft, 0, 0, 0);
		mFieldsView.setPadding(paddingLeft, 0, 0, 0);

		List<TagItem> tags = Config.getItemTags(this);
		// With no tags, the groups keep their padding and are left without content; they are only
		// made visible in the branches below.
		if (tags == null || tags.size() == 0) {
			return;
		}

		List<TagItem> scales = new ArrayList<TagItem>();
		List<TagItem> services = new ArrayList<TagItem>();
		List<TagItem> bises = new ArrayList<TagItem>();

		// Each group's heading below is formatted from the groupName of the first tag in that
		// group.
		for (TagItem item : tags) {
			switch (item.subType) {
				case SUB_TAG_SERVICE:
					services.add(item);
					break;
				case SUB_TAG_SCALE:
					scales.add(item);
					break;
				case SUB_TAG_BUSINESS:
					bises.add(item);
					break;
			}
		}

		if (scales.size() > 0) {
			TextView scaleText = (TextView) findViewById(R.id.scale_text);
			scaleText.setText(getString(R.string.hospital_scale, scales.get(0).groupName));
			scaleText.setVisibility(View.VISIBLE);

			mScalesView.setTags(scales, SUB_TAG_SCALE);
			mScalesView.setVisibility(View.VISIBLE);
		}

		if (services.size() > 0) {
			TextView serviceText = (TextView) findViewById(R.id.service_text);
			serviceText.setText(getString(R.string.hospital_scale, services.get(0).groupName));
			serviceText.setVisibility(View.VISIBLE);

			mServicesView.setTags(services);
			mServicesView.setVisibility(View.VISIBLE);
		}

		if (bises.size() > 0) {
			TextView fieldText = (TextView) findViewById(R.id.field_text);
			fieldText.setText(getString(R.string.hospital_scale, bises.get(0).groupName));
			fieldText.setVisibility(View.VISIBLE);

			mFieldsView.setTags(bises);
			mFieldsView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows the loading view until onResponse or onErrorResponse hides it; the reply is parsed
	 * into a HospitalDoc.
	 */
	private void request() {
		showLoadingView();

		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("uid", String.valueOf(Config.getUserId(this)));

		NetworkRequest.post("https://api.petclinic.example/hospital/v2/infobyuid", params,
				HospitalDoc.class, this, this);
	}

	protected ProgressingDialog mProgress;
	/**
	 * Checks name, address and both coordinates in that order, shows a toast for the first one
	 * missing, and returns before any dialog or request. The progress dialog is created once and
	 * reused on later submits.
	 */
	private void submit() {
		Map<String, String> parameters = getParameters();

		if (TextUtils.isEmpty(parameters.get(NAME))) {
			Utils.showToast(this, R.string.doctor_workplace_tip);
			return;
		}

		if (TextUtils.isEmpty(parameters.get(ADDRESS))) {
			Utils.showToast(this, R.string.hospital_address_hint);
			return;
		}

		if (mLng == -1 || mLat == -1) {
			Utils.showToast(this, R.string.hospital_coordinate_hint);
			return;
		}

		if (mProgress == null) {
			mProgress = new ProgressingDialog(this);
			mProgress.setMessage(getString(R.string.submit));
		}

		mProgress.show();

		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("uid", String.valueOf(Config.getUserId(this)));

		// The form values are copied in after DUID and uid.
		for (String key : parameters.keySet()) {
			params.put(key, parameters.get(key));
		}

		NetworkRequest.post("https://api.petclinic.example/hospital/v2/hospitaladd", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				mProgress.dismiss();
				// An empty body only dismisses the dialog and shows nothing. A missing errNo reads
				// as -1 and is treated as a server error. A missing "data" object makes
				// getJSONObject throw, which the catch block also reports as a server error.
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject jObj = new JSONObject(response);
						int no = jObj.optInt("errNo", -1);
						if (no == 0) {
							JSONObject data = jObj.getJSONObject("data");
							if (data != null) {
								// hid defaults to -1 when absent, and that value is still passed
								// on to LicenseActivity.
								int hospitalId = data.optInt("hid", -1);
								Intent intent = new Intent(EditHospitalActivity.this, LicenseActivity.class);
								intent.putExtra("hospital_id", hospitalId);
								startActivityForResult(intent, REQUEST_CODE_LICENSE);
							} else {
								Utils.showToast(EditHospitalActivity.this, R.string.server_error);
							}
						} else {
							Utils.showToast(EditHospitalActivity.this, R.string.server_error);
						}
					} catch (JSONException e) {
						Utils.showToast(EditHospitalActivity.this, R.string.server_error);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mProgress.dismiss();
				// Tells a server failure apart from a lost connection by checking connectivity at
				// the time of the error.
				int id = Utils.isNetworkConnected(EditHospitalActivity.this)
						? R.string.server_error : R.string.network_invalid;
				Utils.showToast(EditHospitalActivity.this, id);
			}
		});
	}

	public static final int RESULT_CODE_MAP = 102;
	public static final int REQUEST_CODE_MAP = 101;
	/**
	 * A failed info fetch only clears the loading view, leaving the form editable.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
	}

	@Override
	public void onResponse(HospitalDoc response) {
		hideLoadingView();

		if (response == null || response.data == null) return;

		Hospital hospital = response.data.hospital;
		if (hospital == null || TextUtils.isEmpty(hospital.name)) return;

		Map<String, String> map = Config.getEditInfo(this, "hospital_info");
		// The server data fills the form only when getEditInfo returned null. Latitude and
		// longitude are always added here, so restoreEditInfo sets the coordinates from them,
		// while staff count is added only when it is above 0.
		if (map == null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(NAME, hospital.name);
			params.put(ADDRESS, hospital.address);
			params.put(LATITUDE, String.valueOf(hospital.latitude));
			params.put(LONGITUDE, String.valueOf(hospital.longitude));

			if (!TextUtils.isEmpty(hospital.phone)) {
				params.put(PHONE, hospital.phone);
			}

			if (!TextUtils.isEmpty(hospital.openTime)) {
				params.put(OPEN_TIME, hospital.openTime);
			}

			if (!TextUtils.isEmpty(hospital.scale)) {
				params.put(TAG_SCALE, hospital.scale);
			}

			if (!TextUtils.isEmpty(hospital.serviceTag)) {
				params.put(TAG_SERVICE, hospital.serviceTag);
			}

			if (!TextUtils.isEmpty(hospital.fields)) {
				params.put(TAG_FIELD, hospital.fields);
			}

			if (!TextUtils.isEmpty(hospital.president)) {
				params.put(PRESIDENT, hospital.president);
			}

			if (hospital.staffCount > 0) {
				params.put(DOCTOR_NUM, String.valueOf(hospital.staffCount));
			}

			if (!TextUtils.isEmpty(hospital.introduction)) {
				params.put(DESCRIPTION, hospital.introduction);
			}

			restoreEditInfo(params);
		}

		// map the server status onto the review view's status codes
		int status = hospital.status;
		// For example, a status of 2 or -1 falls through to the last branch and shows the failure
		// state.
		if (status == 0) {
			mVerifyStatus = ReviewStatusView.REVIEW_VERIFYING;
		} else if (status == 1) {
			mVerifyStatus = ReviewStatusView.REVIEW_SUCUCESS;
		} else {
			mVerifyStatus = ReviewStatusView.REVIEW_FAIL;
		}

		setVerifyStatus(hospital.verifyInfo);
	}

	private void setVerifyStatus() {
		setVerifyStatus(null);
	}

	/**
	 * Reuses one ReviewStatusView and detaches it from any current parent first, because Android's
	 * addView throws if the child is still attached. It then hides the form, adds the view with
	 * margins of 40, 7, 40 and 12 dp, and relabels the button.
	 */
	private void setVerifyStatus(String info) {
		if (mVerifyView == null) {
			mVerifyView = new ReviewStatusView(this);
		}

		ViewParent parent = mVerifyView.getParent();
		if (parent != null) {
			((ViewGroup)parent).removeView(mVerifyView);
		}

		mScrollView.setVisibility(View.GONE);
		mVerifyView.setVerifyStatus(mVerifyStatus, info);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(dp2px(40), dp2px(7), dp2px(40), dp2px(12));
		mContainerView.addView(mVerifyView, lp);
		mVerifyView.setVisibility(View.VISIBLE);

		mSubmitButton.setText(R.string.edit);
	}

	/**
	 * Reverses setVerifyStatus and resets mVerifyStatus to -1 so that the next button click
	 * submits. If the status view was never created, nothing changes.
	 */
	private void setEditStatus() {
		if (mVerifyView != null) {
			ViewParent parent = mVerifyView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(mVerifyView);
			}
			mScrollView.setVisibility(View.VISIBLE);
			mSubmitButton.setText(R.string.next_step);

			mVerifyStatus = -1;
		}
	}

	@Override
	public void onClick(View v) {
		// Each view registered with this listener carries an Integer tag, which the cast relies
		// on.
		int tag = (Integer) v.getTag();
		switch (tag) {
			case TAG_LOCATION:
				Intent intent = new Intent(this, LocationPickerActivity.class);
				// The chosen coordinates come back through onActivityResult with RESULT_CODE_MAP.
				startActivityForResult(intent, REQUEST_CODE_MAP);
				break;

			case TAG_NEXT_STEP:
				if (mVerifyStatus == -1) {
					submit();
				} else {
					setEditStatus();
				}
				break;
		}
	}

	/**
	 * Includes only non-empty fields, so an empty form yields an empty map. Selected tags are
	 * joined into one string by Utils.list2String. Both submit and onStop build their data here.
	 */
	private Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<String, String>();
		String info = mEditName.getText().toString();
		if (!TextUtils.isEmpty(info)) {
			parameters.put(NAME, info);
		}

		info = mEditAddress.getText().toString();
		if (!TextUtils.isEmpty(info)) {
			parameters.put(ADDRESS, info);
		}

		info = mEditPhone.getText().toString();
		if (!TextUtils.isEmpty(info)) {
			parameters.put(PHONE, info);
		}

		info = mEditTime.getText().toString();
		if (!TextUtils.isEmpty(info)) {
			parameters.put(OPEN_TIME, info);
		}

		if (mLat != -1) {
			parameters.put(LATITUDE, String.valueOf(mLat));
		}

		if (mLng != -1) {
			parameters.put(LONGITUDE, String.valueOf(mLng));
		}

		info = Utils.list2String(mScalesView.getSelectedTags());
		if (!TextUtils.isEmpty(info)) {
			parameters.put(TAG_SCALE, info);
		}

		info = Utils.list2String(mServicesView.getSelectedTags());
		if (!TextUtils.isEmpty(info)) {
			parameters.put(TAG_SERVICE, info);
		}

		info = Utils.list2String(mFieldsView.getSelectedTags());
		if (!TextUtils.isEmpty(info)) {
			parameters.put(TAG_FIELD, info);
		}

		info = mEditPresident.getText().toString();
		if (!TextUtils.isEmpty(info)) {
			parameters.put(PRESIDENT, info);
		}

		info = mEditNum.getText().toString();
		if (!TextUtils.isEmpty(info)) {
			parameters.put(DOCTOR_NUM, info);
		}

		info = mEditInfo.getText().toString();
		if (!TextUtils.isEmpty(info)) {
			parameters.put(DESCRIPTION, info);
		}

		return parameters;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A draft is saved only when at least one field is filled, so clearing every field leaves
		// any earlier draft in place.
		Map<String, String> map = getParameters();
		if (map != null && map.size() > 0) {
			Config.saveEditInfo(this, "hospital_info", map);
		}
	}

	/**
	 * Only non-empty values overwrite the views, so missing keys leave the current text alone. The
	 * coordinates are parsed and applied only when both are present, and the coordinate label is
	 * redrawn from the parsed numbers.
	 */
	private void restoreEditInfo(Map<String, String> params) {
		String info = params.get(NAME);
		if (!TextUtils.isEmpty(info)) {
			mEditName.setText(info);
		}

		info = params.get(ADDRESS);
		if (!TextUtils.isEmpty(info)) {
			mEditAddress.setText(info);
		}

		info = params.get(PHONE);
		if (!TextUtils.isEmpty(info)) {
			mEditPhone.setText(info);
		}

		info = params.get(OPEN_TIME);
		if (!TextUtils.isEmpty(info)) {
			mEditTime.setText(info);
		}

		String latStr = params.get(LATITUDE);
		String lngStr = params.get(LONGITUDE);
		if (!TextUtils.isEmpty(latStr) && !TextUtils.isEmpty(lngStr)) {
			mLat = Double.valueOf(latStr);
			mLng = Double.valueOf(lngStr);
			mLocationText.setText(getString(R.string.coordinate, mLat, mLng));
		}

		info = params.get(TAG_SCALE);
		if (!TextUtils.isEmpty(info)) {
			mScalesView.restoreCheckbox(info);
		}

		info = params.get(TAG_SERVICE);
		if (!TextUtils.isEmpty(info)) {
			mServicesView.restoreCheckbox(info);
		}

		info = params.get(TAG_FIELD);
		if (!TextUtils.isEmpty(info)) {
			mFieldsView.restoreCheckbox(info);
		}

		info = params.get(PRESIDENT);
		if (!TextUtils.isEmpty(info)) {
			mEditPresident.setText(info);
		}

		info = params.get(DOCTOR_NUM);
		if (!TextUtils.isEmpty(info)) {
			mEditNum.setText(info);
		}

		info = params.get(DESCRIPTION);
		if (!TextUtils.isEmpty(info)) {
			mEditInfo.setText(info);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Takes the picked position from the "latitude" and "longitude" extras and shows it in the
		// coordinate text.
		if (REQUEST_CODE_MAP == requestCode && RESULT_CODE_MAP == resultCode) {
			Bundle bundle = data.getExtras();
			mLat = bundle.getDouble("latitude");
			mLng = bundle.getDouble("longitude");
			mLocationText.setText(getString(R.string.coordinate, mLat, mLng));
		}

		// Once the license step reports it has finished, the hospital is fetched again, so
		// onResponse can switch the screen to the review status.
		if (REQUEST_CODE_LICENSE == requestCode && LicenseActivity.RESULT_CODE_FINISH == resultCode) {
			request();
		}
	}

}
