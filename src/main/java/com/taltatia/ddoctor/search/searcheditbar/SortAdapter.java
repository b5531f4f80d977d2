/*
 * Adapts a list of SortModel rows. Each row shows a gray letter header above the name, and the
 * header appears only on the first row of its letter group. Sections are the first character of a
 * row's sort letters, used as an int. getView finds a row's section, then asks
 * getPositionForSection where that section starts. The headers come out right only when the list
 * is already sorted so that each letter's rows are contiguous.
 */
package com.taltatia.ddoctor.search.searcheditbar;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.List;

/**
 * The rows of a pinyin-sorted list: each section's first row shows its letter above the name.
 */
public class SortAdapter extends BaseAdapter implements SectionIndexer {
    private final Context mContext;
    /**
     * Replaced by updateListView. The list is used by reference and not re-sorted here.
     */
    private List<SortModel> mList;

    public SortAdapter(Context context, List<SortModel> list) {
        mContext = context;
        mList = list;
    }

    public void updateListView(List<SortModel> list) {
        mList = list;
        notifyDataSetChanged();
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
        // A new row gets the header and name TextViews at child indexes 0 and 1. A recycled row
        // keeps them and is only rebound below.
        if (row == null) {
            int padding = (int) (10 * mContext.getResources().getDisplayMetrics().density);
            row = new LinearLayout(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            TextView letter = new TextView(mContext);
            letter.setBackgroundColor(Color.LTGRAY);
            letter.setPadding(padding, 0, padding, 0);
            row.addView(letter);
            TextView name = new TextView(mContext);
            name.setPadding(padding, padding, padding, padding);
            row.addView(name);
        }
        SortModel model = mList.get(position);
        TextView letter = (TextView) row.getChildAt(0);
        // For example, with sort letters A, A, B: position 0 has section 'A' and is its first row,
        // so the header shows. Position 1 maps back to 0 and is hidden. Position 2 starts 'B' and
        // shows.
        boolean first = position == getPositionForSection(getSectionForPosition(position));
        letter.setVisibility(first ? View.VISIBLE : View.GONE);
        letter.setText(model.getSortLetters());
        ((TextView) row.getChildAt(1)).setText(model.getName());
        return row;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    // the first position whose sort letter is the section's char, or -1
    @Override
    public int getPositionForSection(int section) {
        // Linear scan from the top, so the cost per call grows with the list size, and getView
        // pays it once per bound row.
        for (int i = 0; i < getCount(); i++) {
            if (mList.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the raw first character as an int, for example 'A' is 65.
        return mList.get(position).getSortLetters().charAt(0);
    }
}
