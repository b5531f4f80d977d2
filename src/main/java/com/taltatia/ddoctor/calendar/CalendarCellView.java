/*
 * A TextView for one calendar day that adds only the two standard constructors, so it can be built
 * in code or inflated from XML.
 */
package com.taltatia.ddoctor.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 日历中的一天，由 CalendarCellDecorator 按日期修饰
 */
public class CalendarCellView extends TextView {

    public CalendarCellView(Context context) {
        super(context);
    }

    public CalendarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
