/*
 * Shows a list of strings as padded TextView rows, one per entry. The list can be swapped in place
 * through updateListView, and a null list shows no rows.
 */
package com.taltatia.ddoctor.search.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The search history under a search box: one row per earlier search word (the caller's last row clears it).
 */
public class SearchEditTextAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Not final, because updateListView replaces it. The new list is used by reference.
     */
    private List<String> mList;

    public SearchEditTextAdapter(Context context, List<String> list) {
        mContext = context;
        mList = list;
    }

    public void updateListView(List<String> list) {
        mList = list;
        // Without this call the ListView would keep drawing the old rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mList == null ? 0 : mList.size();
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
        // Rows are bare TextViews, so a recycled view can be cast directly. Padding is set only
        // when a row is first created.
        TextView text = (TextView) convertView;
        if (text == null) {
            // 10dp in pixels. For example, a density of 3.0 gives 30 px.
            int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
            text = new TextView(mContext);
            text.setPadding(padding, padding, padding, padding);
        }
        text.setText(mList.get(position));
        return text;
    }
}
