/*
 * Builds a horizontal row of equal-width clickable text tabs from the hospital_type string array,
 * with a one-pixel divider between neighbours, and keeps one tab selected at a time. Each tab
 * stores its position as its tag. A click goes through onClick to setSelectedAt, which clears the
 * old tab's selected state and sets the new one, and only then is the listener told the index. The
 * first tab is selected inside the constructor, before any listener can be set, so that first
 * selection sends no callback.
 */
package com.taltatia.ddoctor.find;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.OnTabClickedListener;

public class HospitalTabGroupView extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Used as the weight sum while each tab gets weight 1, so the row is sized for exactly two
	 * tabs.
	 */
	private static final int MAX_TAB_COUNT = 2;
	private OnTabClickedListener mListener;
	/**
	 * -1 means nothing is selected yet, so setSelectedAt has no old tab to clear.
	 */
	private int mCurrentIndex = -1;

	public HospitalTabGroupView(Context context) {
		super(context);
		init(context);
	}

	public HospitalTabGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(LinearLayout.HORIZONTAL);
		setBackgroundResource(R.drawable.item_bkg);
		setWeightSum(MAX_TAB_COUNT);
		String[] titles = context.getResources().getStringArray(
				R.array.hospital_type);
		int len = titles.length;
		LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		lp.weight = 1;
		for (int i = 0; i < len; i++) {
			TextView textView = Utils.generateTextView(context, titles[i],
					0, 15);
			textView.setTextColor(getResources().getColorStateList(
					R.color.hospital_tab_text_color));
			textView.setOnClickListener(this);
			textView.setBackgroundResource(R.drawable.hospital_tab_bkg);
			textView.setGravity(Gravity.CENTER);
			// The tag is the tab's index; findViewWithTag in setSelectedAt and the cast in onClick
			// both rely on it being an Integer.
			textView.setTag(i);
			addView(textView, lp);

			// Dividers go only between tabs, so n titles give n-1 dividers, each 1px wide with no
			// weight.
			if (i < len - 1) {
				View view = new View(context);
				view.setBackgroundColor(getResources().getColor(
						R.color.divider_color));
				addView(view, new LayoutParams(1, LayoutParams.MATCH_PARENT));
			}
		}
		setSelectedAt(0);
	}

	public void setOnTabClickedListener(OnTabClickedListener listener) {
		mListener = listener;
	}

	public void setSelectedAt(int i) {
		// Selecting the tab that is already current does nothing.
		if (mCurrentIndex != i) {
			if (mCurrentIndex != -1) {
				findViewWithTag(mCurrentIndex).setSelected(false);
			}
			findViewWithTag(i).setSelected(true);
			mCurrentIndex = i;
		}
	}

	@Override
	public void onClick(View v) {
		// Only views given an index tag are handled.
		if (v.getTag() != null) {
			int index = (Integer)v.getTag();
			setSelectedAt(index);
			if (mListener != null) {
				mListener.onTabSelected(index);
			}
		}
	}
}
