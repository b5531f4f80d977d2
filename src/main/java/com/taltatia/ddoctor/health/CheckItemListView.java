/*
 * Builds a vertical list of clickable check item rows and opens a row's link in WebViewActivity
 * when it is tapped. setItemList adds a header, dividers and one row per item, and stores each
 * item's title and url in two SparseArrays keyed by item id. onClick reads the clicked row's id
 * tag and looks up both values to fill the launch Intent's title and url extras.
 */
package com.taltatia.ddoctor.health;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.WebViewActivity;
import com.taltatia.ddoctor.utils.Utils;

import java.util.List;

public class CheckItemListView extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Both maps are keyed by CheckItem.id, and a duplicate id overwrites the earlier entry, so
	 * every row with that id opens the last item's title and url.
	 */
	private SparseArray<String> mUrlMap = new SparseArray<String>();
	private SparseArray<String> mTitleMap = new SparseArray<String>();

	public CheckItemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CheckItemListView(Context context) {
		this(context, null);
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.edit_text_bkg);
	}

	/**
	 * Each call appends to the existing children rather than replacing them, and an empty list
	 * still adds the header and its divider.
	 */
	public void setItemList(List<CheckItem> itemList) {
		Context context = getContext();

		// title view
		TextView titleView = Utils.generateTextView(context,
				R.string.check_items_title, 0xFF333333, 15);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setPadding(dp2px(12), 0, 0, 0);
		addView(titleView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(55)));

		// divider
		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 1);
		addView(Utils.getDividerView(context), dividerParams);

		// check items
		int size = itemList.size();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, dp2px(45));
		for (int i = 0; i < size; i++) {
			CheckItem item = itemList.get(i);
			String title = item.name;
			// A row falls back to the group name when the item has no name of its own.
			if (TextUtils.isEmpty(title)) {
				title = item.groupName;
			}
			TextView name = Utils.generateTextView(context, title, 0xFF686767,
					15);
			name.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.arrow_right, 0);
			name.setGravity(Gravity.CENTER_VERTICAL);
			name.setBackgroundResource(R.drawable.item_highlight_bkg);
			name.setPadding(dp2px(12), 0, dp2px(12), 0);
			mTitleMap.put(item.id, title);
			mUrlMap.put(item.id, item.url);

			name.setTag(item.id);
			name.setOnClickListener(this);

			addView(name, params);

			// Dividers go only between rows, so none follows the last one.
			if (i < size - 1) {
				addView(Utils.getDividerView(context), dividerParams);
			}
		}
	}

	public void onClick(View v) {
		if (v.getTag() != null) {
			// The tag set in setItemList is the boxed item id.
			int id = (Integer) v.getTag();

			Context context = getContext();

			Bundle extras = new Bundle();
			extras.putString("title", mTitleMap.get(id));
			extras.putString("url", mUrlMap.get(id));

			Intent intent = new Intent(context, WebViewActivity.class);
			intent.putExtras(extras);
			context.startActivity(intent);
		}
	}

	private int dp2px(int dp) {
		float scale = getContext().getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, so 45dp at density 1.5 gives 67.5 + 0.5 = 68.
		return (int) (dp * scale + 0.5f);
	}
}
