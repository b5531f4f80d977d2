/*
 * A horizontal two-tab switch: construction builds one TextView per title string, tags each with
 * its index and sends its clicks back here. selectAt marks the tab whose tag matches as selected,
 * so the text color state list and tab background show the choice, and records the index. onClick
 * reports a tab to the listener only when it differs from the stored index. Construction ends with
 * selectAt(0), so the first tab starts selected without any listener call.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.OnTabClickedListener;

public class TabSwitchView extends LinearLayout implements View.OnClickListener {

    private OnTabClickedListener mListener;
    private int mTabIndex;
    /**
     * Must equal the number of titles built in init, because selectAt only looks up tags 0 to
     * TAB_COUNT-1.
     */
    private static final int TAB_COUNT = 2;

    public TabSwitchView(Context context) {
        super(context);
        init(context);
    }

    public TabSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setBackgroundResource(R.drawable.tab_switch_bkg);
        int[] titles = {R.string.diagnose_room, R.string.diagnose_history};
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT);
        int padding = Utils.dp2px(context, 12f);
        for (int i = 0; i < titles.length; i++) {
            TextView textView = Utils.generateTextView(context, titles[i], Color.WHITE, 13f);
            // This Integer tag is the key selectAt finds tabs by and the index onClick reads back.
            textView.setTag(i);
            textView.setGravity(Gravity.CENTER);
            textView.setTextColor(getResources().getColorStateList(R.color.tab_switch_text_color));
            textView.setBackgroundResource(R.drawable.tab_switch_text_bkg);
            textView.setPadding(padding, 0, padding, 0);
            textView.setOnClickListener(this);
            addView(textView, lp);
        }
        selectAt(0);
    }

    public void setOnTabClickedListener(OnTabClickedListener listener) {
        mListener = listener;
    }

    /**
     * An index outside 0..1 leaves both tabs unselected but is still stored.
     */
    public void selectAt(int index) {
        for (int i = 0; i < TAB_COUNT; i++) {
            View tabView = findViewWithTag(i);
            if (tabView != null) {
                tabView.setSelected(index == i);
            }
        }
        mTabIndex = index;
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            int index = (Integer) v.getTag();
            // Tapping the selected tab does nothing: with tab 1 selected, tapping tab 1 is
            // ignored, while tapping tab 0 selects it and reports 0.
            if (mTabIndex != index) {
                mTabIndex = index;
                selectAt(mTabIndex);
                if (mListener != null) {
                    mListener.onTabSelected(mTabIndex);
                }
            }
        }
    }
}
