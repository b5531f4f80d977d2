/*
 * Feeds a wheel the text of each array element. CharSequence elements are shown as they are, and
 * any other element through String.valueOf.
 */
package com.taltatia.ddoctor.base.widget.select.adapters;

import android.content.Context;

import com.taltatia.ddoctor.base.widget.wheel.adapters.WheelViewAdapter;

/**
 * 省/市/区滚轮的数组数据源
 */
public class ArrayCityWheelAdapter<T> implements WheelViewAdapter {

    private final T[] items;

    public ArrayCityWheelAdapter(Context context, T[] items) {
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        // A null array counts as empty.
        return items == null ? 0 : items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        // An index out of range returns null instead of throwing.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        T item = items[index];
        return item instanceof CharSequence ? (CharSequence) item : String.valueOf(item);
    }
}
