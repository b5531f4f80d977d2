/*
 * What a wheel reads: the number of items and the text shown at each index.
 */
package com.taltatia.ddoctor.base.widget.wheel.adapters;

/**
 * 滚轮的数据源
 */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
