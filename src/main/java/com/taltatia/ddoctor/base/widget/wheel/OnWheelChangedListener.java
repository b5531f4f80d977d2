/*
 * Callback fired when a wheel's selected index changes from oldValue to newValue.
 */
package com.taltatia.ddoctor.base.widget.wheel;

public interface OnWheelChangedListener {
    // 滚轮选中项改变
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
