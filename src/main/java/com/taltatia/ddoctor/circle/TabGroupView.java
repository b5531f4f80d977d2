/*
 * A horizontal row of equal-width text tabs with a single selected tab. setTitles creates one tab
 * per title and tags each one with BASE_TAB_TAG plus its index. setTabSelected looks up each tab
 * by that tag, and a click turns the tag back into an index before it notifies the listener.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.OnTabClickedListener;

public class TabGroupView extends LinearLayout implements View.OnClickListener {
    /**
     * The tag offset keeps tab tags apart from small integers, so findViewWithTag can tell them
     * apart.
     */
    private static final int BASE_TAB_TAG = 1000;
    private int mIndex;
    private OnTabClickedListener mListener;

    public TabGroupView(Context context) {
        super(context);
        init();
    }

    public TabGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
    }

    /**
     * With weightSum equal to the count, zero width and weight 1, each tab gets an equal share.
     * The same params object is passed to every tab.
     */
    public void setTitles(String[] titles) {
        int len = titles.length;
        setWeightSum(len);
        Context context = getContext();
        int margin = Utils.dp2px(context, 24);
        LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        lp.weight = 1f;
        for (int i = 0; i < len; i++) {
            TextView itemView = Utils.generateTextView(context, titles[i], 0xff333333, 14);
            itemView.setGravity(Gravity.CENTER);
            itemView.setOnClickListener(this);
            itemView.setTag(BASE_TAB_TAG + i);
            itemView.setBackgroundResource(R.drawable.tab_indicator);
            addView(itemView, lp);
        }

        // Restores the index chosen before the titles existed, which is 0 unless setTabSelected
        // was called earlier.
        setTabSelected(mIndex);
    }

    public void setOnTabSelectedListener(OnTabClickedListener listener) {
        mListener = listener;
    }

    public void setTabSelected(int index) {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = findViewWithTag(BASE_TAB_TAG + i);
            childView.setSelected(i == index);
        }
        mIndex = index;
    }

    /**
     * Clicking the tab that is already selected does nothing, so the listener hears only real
     * changes.
     */
    @Override
    public void onClick(View v) {
        int tag = (Integer) v.getTag();
        int index = tag - BASE_TAB_TAG;
        if (index != mIndex && mListener != null) {
            setTabSelected(index);
            mIndex = index;
            mListener.onTabSelected(mIndex);
        }
    }
}
