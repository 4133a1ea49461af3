/*
 * Converts between timestamps, Date objects and strings in the two formats, and works out day
 * offsets, weekdays and durations. Each call builds a new SimpleDateFormat, so no formatter
 * instance is shared between calls. All parsing goes through parse, which returns null on bad or
 * null input. The timestamp methods turn that null into 0, while addDays and getTime2Week pass it
 * to Calendar.setTime.
 */
package com.ralrovel.docmanager.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具: 日期 "yyyy-MM-dd", 时间 "yyyy-MM-dd HH:mm:ss"
 */
public class DateUtil {
    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String[] WEEKS = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
    private static final long HOUR = 3600000L;
    private static final long ONE_DAY = 24 * HOUR;

    private static SimpleDateFormat format(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA);
    }

    private static Date parse(String str, String pattern) {
        try {
            return format(pattern).parse(str);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    public static String formatDate(Date date, String pattern) {
        return format(pattern).format(date);
    }

    // 当前时间 yyyy-MM-dd HH:mm:ss
    public static String getCurrentDate() {
        return format(TIME).format(new Date());
    }

    // 当前日期 yyyy-MM-dd
    public static String getCurrentDate2() {
        return format(DAY).format(new Date());
    }

    public static long getCurrenTimeline() {
        return System.currentTimeMillis();
    }

    // 时间戳转 yyyy-MM-dd HH:mm:ss
    public static String getDateToString(long time) {
        return format(TIME).format(new Date(time));
    }

    // type 1: yyyy-MM-dd
    public static String getDateToString(long time, int type) {
        return format(type == 1 ? DAY : TIME).format(new Date(time));
    }

    // yyyy-MM-dd 转时间戳
    public static long getStringToTimeLine(String day) {
        Date date = parse(day, DAY);
        // Input that is null or cannot be parsed returns 0.
        return date == null ? 0 : date.getTime();
    }

    // yyyy-MM-dd HH:mm:ss 转时间戳
    public static long getStringToTimeLine2(String time) {
        Date date = parse(time, TIME);
        return date == null ? 0 : date.getTime();
    }

    public static Date stringToDate(String time) {
        return parse(time, TIME);
    }

    public static Date string2Date(String day) {
        return parse(day, DAY);
    }

    private static String addDays(String day, int amount) {
        Calendar calendar = Calendar.getInstance();
        // A null from string2Date makes setTime throw, so day must be a valid yyyy-MM-dd string.
        calendar.setTime(string2Date(day));
        // Calendar.add carries across month and year ends: adding 1 to the last day of a month
        // gives the 1st of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, amount);
        return format(DAY).format(calendar.getTime());
    }

    // 后一天
    public static String getNextdata(String day) {
        return addDays(day, 1);
    }

    // 前一天
    public static String getBefordata(String day) {
        return addDays(day, -1);
    }

    // yyyy-MM-dd 星期X
    public static String getTime2Week(String day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(string2Date(day));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes WEEKS starting at 星期日.
        return day + " " + WEEKS[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    // 当月天数
    public static int getCurrentMonthDay() {
        return getMonthDays(new Date());
    }

    public static int getMonthDays(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * date1到date2的天数; byDay为true时只按日期(yyyy-MM-dd)计算
     */
    public static long getDays(String date1, String date2, boolean byDay) {
        String pattern = byDay ? DAY : TIME;
        Date d1 = parse(date1, pattern);
        Date d2 = parse(date2, pattern);
        if (d1 == null || d2 == null) {
            return 0;
        }
        // Dividing as a double and rounding absorbs a daylight-saving hour, so a 23- or 25-hour
        // span still counts as one day; with byDay false, 36 hours gives 1.5, which rounds to 2.
        // The result is negative when date2 comes before date1.
        return Math.round((d2.getTime() - d1.getTime()) / (double) ONE_DAY);
    }

    // 两个时间相隔的小时数
    public static String getIntervalHours(String endTime, String startTime) {
        long interval = getStringToTimeLine2(endTime) - getStringToTimeLine2(startTime);
        // Integer division truncates, so 90 minutes gives "1小时"; a string that fails to parse
        // counts as timestamp 0.
        return interval / HOUR + "小时";
    }

    // 从start到end的时长: X天X小时 / X小时X分钟 / X分钟
    public static String getTimeDistance(long start, String end) {
        // Negative spans, including an unparseable end that becomes 0, are clamped to zero and
        // return "0分钟".
        long distance = Math.max(0, getStringToTimeLine2(end) - start);
        long days = distance / ONE_DAY;
        // For 26h30m this gives days 1 and hours 2, so the result is "1天2小时"; minutes are dropped
        // once days is above zero.
        long hours = distance % ONE_DAY / HOUR;
        // distance % HOUR keeps the part below one hour, and dividing by 60000 gives whole
        // minutes.
        long minutes = distance % HOUR / 60000L;
        if (days > 0) {
            return days + "天" + hours + "小时";
        }
        if (hours > 0) {
            return hours + "小时" + minutes + "分钟";
        }
        return minutes + "分钟";
    }
}
