/*
 * Extends ArrayAdapter with removal by position on the list it was built with. addAll falls back
 * to adding items one at a time if the inherited addAll throws.
 */
package com.taltatia.ddoctor.base.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.Collection;
import java.util.List;

public class ArrayAdapterV4<T> extends ArrayAdapter<T> {

    protected List<T> mDataList;

    public ArrayAdapterV4(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
        // ArrayAdapter keeps this same list, so changes through mDataList are what the adapter
        // shows.
        mDataList = objects;
    }

    @Override
    public void addAll(Collection<? extends T> collection) {
        try {
            super.addAll(collection);
        } catch (Throwable e) {
            //traditional way if super doesn't support 'addAll'
            for (T item : collection) {
                add(item);
            }
        }
    }

    public final void remove(int position) {
        // Out-of-range positions are ignored: with 3 items, position 3 or -1 does nothing.
        if (position >= 0 && position < mDataList.size()) {
            mDataList.remove(position);
            notifyDataSetChanged();
        }
    }
}
