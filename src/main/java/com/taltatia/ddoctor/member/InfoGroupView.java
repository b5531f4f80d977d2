/*
 * Builds a vertical form of five labelled text fields for a doctor's details and converts it to
 * and from a string map. Both constructors call init, which creates one row per label and then
 * finds each EditText again through its tag to apply per-field length and input-type limits.
 * getParams reads the fields into a map keyed "rname", "location", "position", "workyears" and
 * "phone", and restoreStates writes a map with the same keys back into the fields. The order of
 * the label array decides which field each EditText reference points to.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class InfoGroupView extends LinearLayout {

	/**
	 * Parallel to mTips: index i gives the label and hint of row i, and init relies on both arrays
	 * having the same length.
	 */
	private int[] mLabels = new int[] {
			R.string.doctor_name, R.string.doctor_workplace, R.string.doctor_position,
			R.string.doctor_years, R.string.doctor_phone
	};

	private int[] mTips = new int[] {
			R.string.doctor_name_tip, R.string.doctor_workplace_tip, R.string.doctor_position_tip,
			R.string.doctor_years_tip, R.string.doctor_phone_tip
	};

	private EditText mNameEdit;//姓名
	private EditText mHospitalEdit;//所属医院
	private EditText mPositionEdit; //职称
	private EditText mYearsEdit; //从业年限
	private EditText mPhoneEdit; //手机号码

	/**
	 * Row i's EditText is tagged with this prefix plus i, for example "edit_text_3" for the years
	 * field.
	 */
	private static final String TAG_EDIT_TEXT = "edit_text_";

	public InfoGroupView(Context context) {
		super(context);
		init(context);
	}

	public InfoGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Returns null when the trimmed name is empty, so a non-null result always holds "rname"; each
	 * other key appears only when its trimmed text is non-empty.
	 */
	public Map<String, String> getParams() {
		String name = mNameEdit.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			return null;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("rname", name);
		String text = mHospitalEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			params.put("location", text);
		}

		text = mPositionEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			params.put("position", text);
		}

		text = mYearsEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			params.put("workyears", text);
		}

		text = mPhoneEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			params.put("phone", text);
		}
		return params;
	}

	private void init(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		LinearLayout layout;
		LayoutParams lp;
		for (int i = 0; i < mLabels.length; i++) {
			lp = new LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, dp2px(38));
			// Only rows after the first get a top margin, so there is space between rows but none
			// above the first.
			if (i != 0) {
				lp.topMargin = dp2px(12);
			}
			layout = generateEditText(context, mLabels[i], mTips[i], TAG_EDIT_TEXT + i);
			addView(layout, lp);
		}

		InputFilter[] filters = new InputFilter[] {new InputFilter.LengthFilter(100)};

		// These lookups depend on the tags set in generateEditText; indexes 0 to 4 must follow the
		// order of mLabels.
		mNameEdit = (EditText) findViewWithTag(TAG_EDIT_TEXT + 0);
		mHospitalEdit = (EditText) findViewWithTag(TAG_EDIT_TEXT + 1);
		mPositionEdit = (EditText) findViewWithTag(TAG_EDIT_TEXT + 2);
		mYearsEdit = (EditText) findViewWithTag(TAG_EDIT_TEXT + 3);
		mPhoneEdit = (EditText) findViewWithTag(TAG_EDIT_TEXT + 4);

		// setFilters replaces the 50-character limit set in generateEditText, so these fields
		// accept up to 100 characters.
		mNameEdit.setFilters(filters);
		mHospitalEdit.setFilters(filters);
		mPositionEdit.setFilters(filters);

		mYearsEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Number-only input with a two-digit limit caps the years at 99.
		mYearsEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

		mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
		mPhoneEdit.setFilters(filters);
	}

	/**
	 * A missing or empty entry leaves its field as it is rather than clearing it.
	 */
	public void restoreStates(Map<String, String> map) {
		String text = map.get("rname");
		if (!TextUtils.isEmpty(text)) {
			mNameEdit.setText(text);
		}

		text = map.get("location");
		if (!TextUtils.isEmpty(text)) {
			mHospitalEdit.setText(text);
		}

		text = map.get("position");
		if (!TextUtils.isEmpty(text)) {
			mPositionEdit.setText(text);
		}

		text = map.get("workyears");
		if (!TextUtils.isEmpty(text)) {
			mYearsEdit.setText(text);
		}

		text = map.get("phone");
		if (!TextUtils.isEmpty(text)) {
			mPhoneEdit.setText(text);
		}
	}

	private LinearLayout generateEditText(Context context, int labelId, int resId, String tag) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		TextView label = Utils.generateTextView(context, "", 0xff333333, 15);
		// Only the name label takes the Utils.appendStar result, parsed as HTML into a spannable
		// text.
		if (labelId == R.string.doctor_name) {
			String str = Utils.appendStar(getResources().getString(labelId));
			label.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);
		} else {
			label.setText(labelId);
		}

		label.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		// A fixed 100dp label width keeps the fields of all rows lined up, while the EditText
		// fills the rest of the row.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2px(100), ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(label, lp);

		EditText editText = new EditText(context);
		editText.setBackgroundResource(R.drawable.edit_text_bkg);
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
		editText.setTextColor(0xff333333);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		editText.setGravity(Gravity.CENTER_VERTICAL);
		editText.setHintTextColor(0xffdddddd);
		editText.setHint(resId);
		editText.setTag(tag);

		lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layout.addView(editText, lp);

		return layout;
	}

	/**
	 * Rounds to the nearest pixel: at density 1.5, 38dp gives 38*1.5+0.5=57.5, which the cast
	 * truncates to 57.
	 */
	private int dp2px(int dipValue) {
		float scale = getResources().getDisplayMetrics().density;
		return (int)(dipValue * scale + 0.5f);
	}

}
