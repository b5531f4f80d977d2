/*
 * Lays out tabs as equal-width TextViews in a horizontal row, each with its icon above its title.
 * Each tab is tagged with its index. onClick reads that tag and either moves the selection or
 * reports a repeat tap on the current tab. mSelected is the only state, and select changes both
 * the selected flag and the text color. Call setTabInfo before the user can tap, because it
 * rebuilds every child.
 */
package com.taltatia.ddoctor.user;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.view.OnTabClickedListener;

/**
 * A row of tabs, each an icon over a title; a tap selects the tab (onTabSelected) or, on the
 * selected one, calls onTabClicked.
 */
public class TabSwitcher extends LinearLayout implements View.OnClickListener {

    /**
     * Grey text for tabs that are not selected.
     */
    private static final int COLOR_NORMAL = 0xff666666;
    /**
     * Text color of the selected tab.
     */
    private static final int COLOR_SELECTED = 0xffff5a5f;

    private OnTabClickedListener mListener;
    /**
     * Index of the selected tab; it starts at 0 and is reset to 0 by every setTabInfo.
     */
    private int mSelected;

    public TabSwitcher(Context context) {
        this(context, null);
    }

    public TabSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Removes the previous tabs and selects index 0 without notifying the listener. With an empty
     * array the row is empty and mSelected is still 0.
     */
    public void setTabInfo(TabInfo[] tabInfos) {
        removeAllViews();
        for (int i = 0; i < tabInfos.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(tabInfos[i].title);
            tab.setGravity(Gravity.CENTER);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, tabInfos[i].iconId, 0, 0);
            // The index stored here is what onClick casts back to Integer.
            tab.setTag(i);
            tab.setOnClickListener(this);
            // Width 0 with weight 1 gives every tab an equal share, e.g. a quarter each with four
            // tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        select(0);
    }

    public void setOnTabClickedListener(OnTabClickedListener listener) {
        mListener = listener;
    }

    private void select(int index) {
        mSelected = index;
        for (int i = 0; i < getChildCount(); i++) {
            // Setting the selected flag lets state-list icons switch along with the text color.
            getChildAt(i).setSelected(i == index);
            ((TextView) getChildAt(i)).setTextColor(i == index ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }

    @Override
    public void onClick(View v) {
        int index = (Integer) v.getTag();
        // A tap on the current tab reports onTabClicked and leaves the selection unchanged.
        if (index == mSelected) {
            if (mListener != null) {
                mListener.onTabClicked(index);
            }
            return;
        }
        select(index);
        if (mListener != null) {
            mListener.onTabSelected(index);
        }
    }
}
