/*
 * Callback that adjusts a calendar cell view for the date it displays.
 */
package com.taltatia.ddoctor.calendar;

import java.util.Date;

public interface CalendarCellDecorator {
    void decorate(CalendarCellView cellView, Date date);
}
