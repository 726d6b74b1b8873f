package com.teldevio.home.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time-of-day and UTC helpers for the watering tasks and BLE sync.
 */
public class DateTimeUtil {

    /** A calendar on 1 January 1970 at date's hour, minute and second. */
    public static Calendar getTimeOnlyCalendar(Date date) {
        Calendar source = Calendar.getInstance();
        source.setTime(date);
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.HOUR_OF_DAY, source.get(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, source.get(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, source.get(Calendar.SECOND));
        return calendar;
    }

    /** True when both lie in the same second (either null gives false). */
    public static boolean isSameTimeToSecond(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return a.getTime() / 1000 == b.getTime() / 1000;
    }

    /**
     * A moment as the server's utc fields hold it: its UTC wall-clock time read as local time
     * (the inverse of DateStringUtil.getUtcTime).
     */
    public static Date toUtcDate(Date date) {
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }
}
