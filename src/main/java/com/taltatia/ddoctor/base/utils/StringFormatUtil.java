/*
 * Text formatting helpers: relative time via Utils, clock and weekday strings, compact counts with
 * k and m suffixes, and HTML-like markup turned into coloured spans. The colour helpers parse with
 * Html.fromHtml and colour tag content through a TagHandler.
 */
package com.taltatia.ddoctor.base.utils;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.Utils;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.xml.sax.XMLReader;

/**
 * 格式化工具类
 *
 */
public class StringFormatUtil {
    private StringFormatUtil() {
    }

    /**
     * Delegates to Utils.timeSinceNow with the application instance as context.
     */
    public static String getTimeStamp(long time) {
        return Utils.timeSinceNow(DogDoctor.getInstance(), time);
    }

    /**
     * Pads only the minute: 8:05 gives "8:05", and 14:30 gives "14:30".
     */
    private static String getMin(Calendar calendar) {
        int minute = calendar.get(Calendar.MINUTE);
        if (minute >= 10) {
            return String.format("%s:%s", calendar.get(Calendar.HOUR_OF_DAY), minute);
        } else {
            return String.format("%s:0%s", calendar.get(Calendar.HOUR_OF_DAY), minute);
        }
    }

    /**
     * Index 0 is Sunday through 6 Saturday; values outside 0..6 fall back to Sunday.
     */
    private static String getWeekOfDate(int dayOfWeek) {
        String[] weekDays = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        int w = dayOfWeek;
        if (w < 0 || w > 6) {
            w = 0;
        }
        return weekDays[w];
    }

    /**
     * Examples: 999 gives "999", 1234 gives "1.2k", and 2,500,000 gives 2500 / 1000 = 2.5, so
     * "2.5m".
     */
    public static String formatNumText(int originNum) {
        String formatStr = "";
        if (originNum >= 1000000) {
            DecimalFormat decimalFormat = new DecimalFormat(".0");
            float k = originNum / 1000f;
            formatStr = decimalFormat.format(k / 1000f) + "m";
        } else if (originNum < 1000) {
            formatStr = originNum + "";
        } else {
            DecimalFormat decimalFormat = new DecimalFormat(".0");
            float k = originNum / 1000f;
            formatStr = decimalFormat.format(k) + "k";
        }
        return formatStr;
    }

    //将 qem 标记的文字替换成绿色
    public static CharSequence formatSugText(CharSequence src) {
        // An opening qem tag records the current output length, and its closing tag colours text
        // from there to the end. Other tags that reach the handler are ignored.
        Html.TagHandler tagHandler = new Html.TagHandler() {
            int startIndex = 0;

            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                if (tag.equalsIgnoreCase("qem")) {
                    if (!opening) {
                        output.setSpan(new ForegroundColorSpan(DogDoctor.instance().getResources()
                                .getColor(R.color.master_green_color)), startIndex, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        startIndex = output.length();
                    }
                }
            }
        };
        // One character is added before parsing and cut off by subSequence(1, ...), so the result
        // holds only the parsed src.
        CharSequence charSequence = Html.fromHtml("_" + src, null, tagHandler);
        return charSequence.subSequence(1, charSequence.length());
    }

    //将特殊标记的文字替换成红色
    public static CharSequence formatText(CharSequence src) {
        // Unlike formatSugText, every tag passed to the handler is coloured. The single startIndex
        // means each closing tag colours from the most recent opening tag.
        Html.TagHandler tagHandler = new Html.TagHandler() {
            int startIndex = 0;

            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                if (!opening) {
                    output.setSpan(new ForegroundColorSpan(DogDoctor.instance().getResources()
                            .getColor(R.color.master_red_color)), startIndex, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    startIndex = output.length();
                }
            }
        };
        CharSequence charSequence = Html.fromHtml("_" + src, null, tagHandler);
        return charSequence.subSequence(1, charSequence.length());
    }
}
