package com.torsaren.miaoxiaoguanggao.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times from the server are epoch milliseconds as strings. Text that is not a number is shown
 * as it is, and null as "".
 */
public class ParseTime {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /** How long ago: "刚刚", "5分钟前", "3小时前", "2天前"; from 30 days on the date. */
    public static String parseTime(String time) {
        if (!isMillis(time)) {
            return time == null ? "" : time;
        }
        long ago = System.currentTimeMillis() - Long.parseLong(time);
        if (ago < MINUTE) {
            return "刚刚";
        }
        if (ago < HOUR) {
            return ago / MINUTE + "分钟前";
        }
        if (ago < DAY) {
            return ago / HOUR + "小时前";
        }
        if (ago < 30 * DAY) {
            return ago / DAY + "天前";
        }
        return format(time, "yyyy-MM-dd");
    }

    /** "2018-05-06 14:03" */
    public static String parseToDateTime(String time) {
        return format(time, "yyyy-MM-dd HH:mm");
    }

    /** "2018-05-06 14:03:27" */
    public static String parseToDateTimeWithSeconds(String time) {
        return format(time, "yyyy-MM-dd HH:mm:ss");
    }

    /** "2018-05-06" */
    public static String parseToDate(String time) {
        return format(time, "yyyy-MM-dd");
    }

    /** A video length: 75 gives "01:15", 3725 gives "1:02:05". */
    public static String secondToTime(Integer seconds) {
        int s = seconds == null ? 0 : seconds;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * Time left before a refund request times out. State "5" (waiting for the seller) and "6"
     * (the seller refused) say what happens then.
     */
    public static String getExpireTime(String state, String expireTime) {
        if (!isMillis(expireTime)) {
            return "";
        }
        long left = Long.parseLong(expireTime) - System.currentTimeMillis();
        if (left <= 0) {
            return "已超时";
        }
        String text = "还剩" + left / DAY + "天" + left % DAY / HOUR + "小时" + left % HOUR / MINUTE + "分";
        if ("5".equals(state)) {
            return text + "，逾期未处理将自动退款";
        }
        if ("6".equals(state)) {
            return text + "，逾期未处理将自动关闭退款申请";
        }
        return text;
    }

    private static boolean isMillis(String time) {
        return time != null && time.matches("\\d+");
    }

    private static String format(String time, String pattern) {
        if (!isMillis(time)) {
            return time == null ? "" : time;
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(Long.parseLong(time)));
    }
}
