/*
 * Backs a ListView with a list of Wiki entries, showing each entry's title in a single TextView
 * per row and choosing its colour from sub_type. The caller owns the list. updateListView swaps in
 * a new one, and getCount, getItem and getView all read whichever list is current, so the list
 * must never be null.
 */
package com.taltatia.ddoctor.search.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Wiki;

import java.util.List;

public class SearchNormalOpListAdapter extends BaseAdapter {

    private Context  mContext;
    private List <Wiki> list = null;

    public SearchNormalOpListAdapter(Context mContext, List <Wiki> list) {
        this.mContext = mContext;
        this.list = list;
    }

    /**
     * Keeps the given reference, then notifyDataSetChanged makes the ListView call getCount and
     * getView again against the new list.
     */
    public void updateListView(List <Wiki> list){
        this.list = list;
        notifyDataSetChanged();
    }
    public int getCount() {
        return list.size();
    }
    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated only when the ListView offers no recycled view. The ViewHolder stored
        // as the tag lets a reused row skip findViewById.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_search_normal_op_item,null);
            viewHolder.dataitem = (TextView)view.findViewById(R.id.searchnormalopitem);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }
        Wiki query = (Wiki)getItem(position);
        viewHolder.dataitem.setText(query.title);
        // sub_type 0 sets one text colour. sub_type 1 sets another colour and appends a fixed
        // suffix to the title. Any other value leaves the colour the row view already had.
        switch (query.sub_type){
             case 0:
                 viewHolder.dataitem.setTextColor(Color.parseColor("#333333"));
                 break;
            case 1:
                 viewHolder.dataitem.setTextColor(Color.parseColor("#db0000"));
                 viewHolder.dataitem.setText(query.title+"(需医师操作)");
                 break;
            default:break;
        }
        return view;
    }

    class ViewHolder {
        TextView dataitem;
    }
}
