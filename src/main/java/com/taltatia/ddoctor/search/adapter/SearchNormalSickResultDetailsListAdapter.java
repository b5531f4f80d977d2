/*
 * Shows a list of SearchWikiDetailModel.Detail entries, each as a title over its content, using an
 * inflated item layout. The ViewHolder stored in each row's tag holds the two TextViews, so
 * lookups by id happen once per inflated row, not on every bind. updateListView swaps the backing
 * list and redraws.
 */
package com.taltatia.ddoctor.search.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.SearchWikiDetailModel.Detail;

import java.util.List;

public class SearchNormalSickResultDetailsListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Detail> list = null;

    public SearchNormalSickResultDetailsListAdapter(Context mContext, List<Detail> list) {
        this.mContext = mContext;
        this.list = list;
    }

    /**
     * Replaces the list reference; the old list is no longer read.
     */
    public void updateListView(List<Detail> list) {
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
        // A new row needs inflating and its views looked up. A recycled row already carries its
        // holder in the tag.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_search_normal_sick_result_details_item, null);
            viewHolder.title = (TextView) view.findViewById(R.id.searchnormalsickresultdetailsitemtitle);
            viewHolder.content = (TextView) view.findViewById(R.id.searchnormalsickresultdetailsitemcontent);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // getItem returns the list entry, and the cast matches the list's element type.
        Detail detail = (Detail) getItem(position);
        viewHolder.title.setText(detail.title);
        viewHolder.content.setText(detail.content);
        return view;
    }

    /**
     * Caches a row's two TextViews. It is created only together with a new row, so every tagged
     * row has one.
     */
    class ViewHolder {
        TextView title;
        TextView content;
    }
}
