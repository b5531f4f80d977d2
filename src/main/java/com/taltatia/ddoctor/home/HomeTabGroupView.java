/*
 * A horizontal tab strip that builds one equally weighted text tab per entry of a string array
 * resource, keeps one tab selected, and reports clicks to a listener. Each tab's tag is its
 * position, so onClick reads the index and setSelectedAt finds tabs by tag lookup. The first tab
 * is selected during construction, before any listener can be set, so that selection is never
 * reported.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.OnTabClickedListener;

public class HomeTabGroupView extends LinearLayout implements OnClickListener {

    private static final int MAX_TAB_COUNT = 2;
    private OnTabClickedListener mListener;
    private int mCurrentIndex = -1;

    public HomeTabGroupView(Context context) {
        super(context);
        init(context);
    }

    public HomeTabGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("deprecation")
    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.home_tab_group_bkg);
        // The weight sum is fixed at MAX_TAB_COUNT while each tab has weight 1, so two tabs fill
        // the width and a single tab takes half.
        setWeightSum(MAX_TAB_COUNT);

        String[] titles = context.getResources().getStringArray(R.array.ask_titles);
        final int len = titles.length;

        LayoutParams lp = new LayoutParams(0, MATCH_PARENT);
        lp.weight = 1;

        for (int i = 0; i < len; i++) {
            TextView textView = Utils.generateTextView(context, titles[i],
                    0, 13);
            textView.setTextColor(getResources().getColorStateList(R.color.home_tab_text_color));
            textView.setOnClickListener(this);
            textView.setBackgroundResource(R.drawable.home_tab_bkg);
            textView.setGravity(Gravity.CENTER);
            // The boxed index serves as both the lookup key for setSelectedAt and the value passed
            // to the listener.
            textView.setTag(i);
            addView(textView, lp);
        }

        setSelectedAt(0);

    }

    public void setOnTabClickedListener(OnTabClickedListener listener) {
        mListener = listener;
    }

    public void setSelectedAt(int i){
        // Reselecting the current index changes nothing; -1 means no tab has been selected yet.
        if(mCurrentIndex != i){
            if(mCurrentIndex != -1) {
                findViewWithTag(mCurrentIndex).setSelected(false);
            }
            findViewWithTag(i).setSelected(true);
            mCurrentIndex = i;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() != null) {
            int index = (Integer) v.getTag();
            setSelectedAt(index);
            // The listener fires even when the clicked tab was already selected.
            if(mListener != null){
                mListener.onTabSelected(index);
            }
        }
    }
}
