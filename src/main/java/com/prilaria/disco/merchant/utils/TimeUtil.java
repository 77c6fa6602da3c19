/*
 * Date helpers: format epoch millis by pattern or DateFormat, and find the Chinese weekday name of
 * a compact date string.
 */
package com.prilaria.disco.merchant.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TimeUtil {
    private static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    public static String millis2String(long millis, DateFormat format) {
        return format.format(new Date(millis));
    }

    public static String longToTimeStr(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /** Weekday of a date written as year (4 digits), month (1 or 2 digits) and day (2 digits), e.g. "2019305". */
    public static String getWeek(String date) {
        int n = date.length();
        Calendar calendar = Calendar.getInstance();
        // Clearing first leaves only the given date set.
        calendar.clear();
        // For "2019305", n is 7: year "2019", month "3" less 1 for Calendar's zero-based months,
        // day "05".
        calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, n - 2)) - 1,
                Integer.parseInt(date.substring(n - 2)));
        // DAY_OF_WEEK counts from Sunday = 1, so subtracting 1 indexes WEEK from Sunday.
        return WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }
}
