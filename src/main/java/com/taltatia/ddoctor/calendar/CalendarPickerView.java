package com.taltatia.ddoctor.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日历选择：init(最早日期, 最晚日期(不含)) 之间选一天，一次显示一个月，左右翻月；
 * 选中和取消选中时通知 OnDateSelectedListener
 */
public class CalendarPickerView extends LinearLayout implements View.OnClickListener {
    private static final String[] WEEK_DAYS = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int SELECTED_COLOR = 0xFF02BCC7;

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    public class FluentInitializer {
        public FluentInitializer withSelectedDate(Date date) {
            // A date outside the init range is ignored, leaving the view on the month init chose.
            if (date != null && isSelectable(dayOf(date))) {
                mSelected = dayOf(date);
                mMonth = monthOf(mSelected);
                showMonth();
            }
            return this;
        }
    }

    private final TextView mMonthTitle;
    private final TextView mPrevButton;
    private final TextView mNextButton;
    private final LinearLayout mDaysLayout;
    private final SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyy年MM月", Locale.CHINA);

    private Calendar mMinDate;
    private Calendar mMaxDate;
    private Calendar mMonth;
    private Calendar mSelected;
    private OnDateSelectedListener mListener;

    public CalendarPickerView(Context context) {
        this(context, null);
    }

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        LinearLayout header = new LinearLayout(context);
        mPrevButton = cell(context, "<");
        mMonthTitle = cell(context, "");
        mNextButton = cell(context, ">");
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        header.addView(mPrevButton, new LayoutParams(0, dp2px(40), 1));
        header.addView(mMonthTitle, new LayoutParams(0, dp2px(40), 5));
        header.addView(mNextButton, new LayoutParams(0, dp2px(40), 1));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekRow = new LinearLayout(context);
        for (String day : WEEK_DAYS) {
            weekRow.addView(cell(context, day), new LayoutParams(0, dp2px(30), 1));
        }
        addView(weekRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mDaysLayout = new LinearLayout(context);
        mDaysLayout.setOrientation(VERTICAL);
        addView(mDaysLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public FluentInitializer init(Date minDate, Date maxDate) {
        // Times of day are dropped so comparisons work per day. maxDate is exclusive.
        mMinDate = dayOf(minDate);
        mMaxDate = dayOf(maxDate);
        // The first month shown holds the last selectable day, e.g. a max of 1 March shows
        // February.
        Calendar last = (Calendar) mMaxDate.clone();
        last.add(Calendar.DAY_OF_MONTH, -1);
        mMonth = monthOf(last);
        mSelected = null;
        showMonth();
        return new FluentInitializer();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        if (v == mPrevButton || v == mNextButton) {
            mMonth.add(Calendar.MONTH, v == mPrevButton ? -1 : 1);
            showMonth();
            return;
        }
        Calendar day = (Calendar) v.getTag();
        if (day == null || !isSelectable(day)) {
            return;
        }
        // The old date is reported as unselected first, even when the same day is tapped again.
        if (mSelected != null && mListener != null) {
            mListener.onDateUnselected(mSelected.getTime());
        }
        mSelected = day;
        showMonth();
        if (mListener != null) {
            mListener.onDateSelected(day.getTime());
        }
    }

    private void showMonth() {
        mMonthTitle.setText(mMonthFormat.format(mMonth.getTime()));
        // Must only run after init has set both bounds.
        Calendar first = (Calendar) mMinDate.clone();
        Calendar last = (Calendar) mMaxDate.clone();
        last.add(Calendar.DAY_OF_MONTH, -1);
        // Both sides are first-of-month values, so paging stops at the months of the first and
        // last selectable days.
        mPrevButton.setEnabled(mMonth.after(monthOf(first)));
        mNextButton.setEnabled(mMonth.before(monthOf(last)));

        mDaysLayout.removeAllViews();
        Context context = getContext();
        Calendar day = (Calendar) mMonth.clone();
        // DAY_OF_WEEK is 1 for Sunday, so this steps back to the Sunday on or before the 1st, e.g.
        // a Wednesday 1st (4) goes back 3 days.
        day.add(Calendar.DAY_OF_MONTH, 1 - day.get(Calendar.DAY_OF_WEEK));
        // Rows are added until a full row ends outside the month. Cells from other months stay
        // blank and are not clickable.
        do {
            LinearLayout row = new LinearLayout(context);
            for (int i = 0; i < WEEK_DAYS.length; i++) {
                CalendarCellView cellView = new CalendarCellView(context);
                cellView.setGravity(Gravity.CENTER);
                if (day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH)) {
                    boolean selectable = isSelectable(day);
                    // Both are midnight values from dayOf, so equal millis means the same day.
                    boolean selected = mSelected != null && mSelected.getTimeInMillis() == day.getTimeInMillis();
                    cellView.setText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
                    // A clone, because day keeps advancing after this cell is built.
                    cellView.setTag(day.clone());
                    cellView.setEnabled(selectable);
                    cellView.setSelected(selected);
                    cellView.setTextColor(selected ? Color.WHITE : selectable ? 0xFF333333 : 0xFFCCCCCC);
                    if (selected) {
                        cellView.setBackgroundColor(SELECTED_COLOR);
                    }
                    cellView.setOnClickListener(this);
                }
                row.addView(cellView, new LayoutParams(0, dp2px(40), 1));
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            mDaysLayout.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } while (day.get(Calendar.MONTH) == mMonth.get(Calendar.MONTH));
    }

    private boolean isSelectable(Calendar day) {
        // The minimum is inclusive and the maximum exclusive. Every day is unselectable before
        // init.
        return mMinDate != null && !day.before(mMinDate) && day.before(mMaxDate);
    }

    private static Calendar dayOf(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static Calendar monthOf(Calendar day) {
        Calendar month = (Calendar) day.clone();
        // Keeps the time of day, which is midnight for every value built from dayOf.
        month.set(Calendar.DAY_OF_MONTH, 1);
        return month;
    }

    private TextView cell(Context context, String text) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        view.setTextColor(0xFF333333);
        return view;
    }

    private int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
