/*
 * Callback for tab bars: a change to another tab, and a repeated tap on the current one, which
 * implementers may ignore.
 */
package com.taltatia.ddoctor.view;

public interface OnTabClickedListener {
    // 切换到另一个tab
    void onTabSelected(int index);

    // 再次点击当前tab
    default void onTabClicked(int index) {
    }
}
