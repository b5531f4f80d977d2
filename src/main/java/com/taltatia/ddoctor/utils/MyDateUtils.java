/*
 * Static date helpers built on SimpleDateFormat and Calendar: converting between strings and
 * Dates, shifting a date string by days, counting whole months between two dates, and listing a
 * month's days padded to full Sunday-to-Saturday weeks for a calendar grid. Each method builds its
 * own formatter and Calendar, so calls share no state. formatStrToDate and changeDateType print
 * parse failures and return null, so callers must check the result. main prints the padded grid
 * for a sample date.
 */
package com.taltatia.ddoctor.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyDateUtils {
    public static void main(String[] args) throws Exception {
        List<String> ListStr;

        // For April 2015 the padded list runs from 2015-03-29 to 2015-05-02, so 35 lines are
        // printed.
        Date now = formatStrToDate("2015-04-01", "yyyy-MM-dd");

        ListStr = getMonthDaysListstr(now);

        if (ListStr != null) {
            for (int i = 0; i < ListStr.size(); i++) {
                System.out.println(ListStr.get(i));
            }
        }

    }

    /*
     * 获得今天日期(字符串)
     */
    public static String getToDayStr(String pattern) {
        DateFormat df = new SimpleDateFormat(pattern);
        Date date = new Date(System.currentTimeMillis());
        String str = df.format(date);
        return str;
    }

    /*
     * 日期字符串 转 日期
     */
    public static Date formatStrToDate(String date, String pattern) {
        Date returnDate = null;
        String s;
        // A null, empty or literal "null" pattern falls back to yyyy-MM-dd; formatDateToStr below
        // applies the same rule.
        if (pattern == null || pattern.equals("") || pattern.equals("null")) {
            s = "yyyy-MM-dd";
        } else {
            s = pattern;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(s);
        try {
            returnDate = sdf.parse(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnDate;
    }

    /*
     * 获取 日期字符串 自定义的格式
     */
    public static String formatDateToStr(Date date, String pattern) {
        String s;
        if (pattern == null || pattern.equals("") || pattern.equals("null")) {
            s = "yyyy-MM-dd";
        } else {
            s = pattern;
        }

        SimpleDateFormat simple = new SimpleDateFormat(s);
        String str = simple.format(date);
        return str;
    }

    /**
     * 转换字符串的日期格式
     */
    public static String changeDateType(String day_str, String oldpattern, String newpattern) {
        DateFormat df = new SimpleDateFormat(newpattern);
        DateFormat df2 = new SimpleDateFormat(oldpattern);
        String str = null;
        try {
            // Parses with the old pattern and formats with the new, e.g. "2015-04-01" from
            // yyyy-MM-dd to yyyyMMdd gives "20150401"; a ParseException leaves str null.
            str = df.format(df2.parse(day_str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return str;

    }

    /* 
     *算两个日期之间的月数
     */
    public static int getMonthDiff(Date d1, Date d2) {
        // Swapping puts the earlier date in d1, so argument order does not change the result.
        if (d1.after(d2)) {
            Date temp = d1;
            d1 = d2;
            d2 = temp;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        Calendar temp = Calendar.getInstance();
        temp.setTime(d2);
        // temp is d2 plus one day; its day-of-month is 1 exactly when d2 is the last day of its
        // month.
        temp.add(Calendar.DATE, 1);

        int year = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR);
        int month = c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH);

        // Counts complete calendar months: Jan 1 to Mar 31 gives 0*12+2+1 = 3, Jan 15 to Mar 31
        // gives 2, Jan 1 to Mar 15 gives 2, Jan 15 to Mar 14 gives 1.
        if ((c1.get(Calendar.DATE) == 1) && (temp.get(Calendar.DATE) == 1)) {
            return year * 12 + month + 1;
        } else if ((c1.get(Calendar.DATE) != 1) && (temp.get(Calendar.DATE) == 1)) {
            return year * 12 + month;
        } else if ((c1.get(Calendar.DATE) == 1) && (temp.get(Calendar.DATE) != 1)) {
            return year * 12 + month;
        } else {
            // Neither end on a month boundary drops the partial month; within one month (e.g. Jan
            // 15 to Jan 20) this would be -1, so it is clamped to 0.
            return (year * 12 + month - 1) < 0 ? 0 : (year * 12 + month - 1);
        }
    }

    /**
     * 获得指定时间的月，日期(字符串格式)
     * <p>包括某月份最开始不够7天和最后不够7天的日期
     */
    public static List<String> getMonthDaysListstr(Date day) {
        List<String> list = new ArrayList<>();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat mf = new SimpleDateFormat("yyyy-MM");
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTime(day);
        String mouth = mf.format(day);
        // A month always has at least 28 days, so the list below is never empty and get(0) is
        // safe.
        int daynum = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        int itor;
        for (itor = 1; itor <= daynum; itor++) {
            if (itor < 10) {
                list.add(mouth + "-0" + itor);
            } else {
                list.add(mouth + "-" + itor);
            }
        }
        // 现在 把首周和末周不满7天的日期补上
        String firstdaystr;
        String lastdaystr;

        // The first and last strings are parsed back to Dates to find their weekdays.
        firstdaystr = list.get(0);
        lastdaystr = list.get(list.size() - 1);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date firstday;
        Date lastday;
        int firstweekday;
        int lastweekday;
        try {
            firstday = sdf.parse(firstdaystr);
            lastday = sdf.parse(lastdaystr);

            c.setTime(firstday);
            firstweekday = c.get(Calendar.DAY_OF_WEEK);
            /*  因为 Calendar的DAY_OF_WEEK为 周日 周一 依次是 1 ,2 ,3 ,4 ,5, 6, 7  */
            for (itor = 1; itor < firstweekday; itor++) {
                c.add(Calendar.DATE, -1);
                list.add(0, df.format(c.getTime()));
            }
            /* 补上本月的   满7天*/
            c.setTime(lastday);
            lastweekday = c.get(Calendar.DAY_OF_WEEK);

            // Pads to Saturday: 2015-04-30 is a Thursday (5), so 7-5 = 2 days (May 1 and 2) are
            // appended.
            for (itor = 1; itor <= (7 - lastweekday); itor++) {
                c.add(Calendar.DATE, 1);
                list.add(df.format(c.getTime()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * 获得指定日期所在月有多少天
     */
    public static int getMonthDaynum(Date day) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTime(day);
        int daynum = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        return daynum;
    }

    /**
     * 这个日期是星期几(阳历中周日是1,周一、周二……什么依次是依次排序的)
     */
    public static int getDayWeek(Date day) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTime(day);
        // Returns 1 for Sunday through 7 for Saturday, the numbering getMonthDaysListstr relies
        // on.
        int daynum = c.get(Calendar.DAY_OF_WEEK);
        return daynum;
    }

    /**
     * 返回指定日期加上itor天后的日期字符串
     */
    public static String getOtherDay(String date, String pattern, int itor) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date dt = null;
        try {
            dt = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar rightNow = Calendar.getInstance();
        rightNow.setTime(dt);
        // Calendar rolls over month and year, so 2015-01-31 plus 1 gives 2015-02-01; a negative
        // itor moves backwards.
        rightNow.add(Calendar.DATE, itor); //日期加itor天
        Date dt1 = rightNow.getTime();
        // The result uses the same pattern as the input string.
        String mDateTime = sdf.format(dt1); //加itor天后的日期
        return mDateTime;
    }


}
