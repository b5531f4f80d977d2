/*
 * Shows a list of sickness search results, one row per item: the drug name next to its advise
 * text. Rows are horizontal LinearLayouts built in code with two TextViews. Recycled rows keep
 * their children, so each bind only resets the text.
 */
package com.taltatia.ddoctor.search.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.model.SearchNormalSickResultItem;

import java.util.List;

/**
 * The drugs usable for a sickness: each row the drug's name and how many experts advise it.
 */
public class SearchNormalSickResultListAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Final and never replaced, so changes reach the view only when the owner changes this list
     * and notifies.
     */
    private final List<SearchNormalSickResultItem> mList;

    public SearchNormalSickResultListAdapter(Context context, List<SearchNormalSickResultItem> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
            // The default LinearLayout orientation is horizontal, so the two texts sit side by
            // side.
            row = new LinearLayout(mContext);
            row.setPadding(padding, padding, padding, padding);
            row.addView(new TextView(mContext));
            // The children are added in this order, so index 0 is the drug name and index 1 the
            // advise text in getView.
            row.addView(new TextView(mContext));
        }
        SearchNormalSickResultItem item = mList.get(position);
        ((TextView) row.getChildAt(0)).setText(item.drupname);
        ((TextView) row.getChildAt(1)).setText(item.advise);
        return row;
    }
}
