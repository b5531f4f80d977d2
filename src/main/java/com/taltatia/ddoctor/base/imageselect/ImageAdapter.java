/*
 * Generic grid adapter that can reserve position 0 for a special cell with no data item. With that
 * cell enabled, the count is one more than the data list, and each later position maps to data
 * index position minus one. Subclasses fill each holder through convert.
 */
package com.taltatia.ddoctor.base.imageselect;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

abstract class ImageAdapter<T> extends BaseAdapter {

    final Context mContext;
    private final List<T> mDatas;
    private final int mItemLayoutId;
    private final boolean firstSpecial;

    public ImageAdapter(Context context, List<T> mDatas, int itemLayoutId, boolean firstSpecial) {
        this.mContext = context;
        this.mDatas = mDatas;
        this.mItemLayoutId = itemLayoutId;
        this.firstSpecial = firstSpecial;
    }

    @Override
    public int getCount() {
        int count = mDatas.size();

        // Example: five items with a special first cell give a count of 6.
        if (firstSpecial) {
            count += 1;
        }

        return count;
    }

    @Override
    public T getItem(int position) {
        // Reads the data list directly with no offset for the special cell, so getView applies the
        // minus-one shift itself.
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        ImageSelectViewHolder viewHolder = getViewHolder(position, convertView, parent);

        if (firstSpecial) {
            if (position == 0) {
                // The special first cell gets a null item, so convert must handle null.
                convert(viewHolder, null, position);
            } else {
                convert(viewHolder, getItem(position - 1), position);
            }
        } else {
            T t = getItem(position);
            convert(viewHolder, t, position);
        }

        return viewHolder.getConvertView();

    }

    private ImageSelectViewHolder getViewHolder(int position, View convertView,
                                        ViewGroup parent) {
        return ImageSelectViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
    }


    public abstract void convert(ImageSelectViewHolder helper, T item, int position);

}
