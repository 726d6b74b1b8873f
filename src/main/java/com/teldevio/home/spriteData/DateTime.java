/*
 * Date-and-time record that gson maps to and from JSON. It holds a local date, a local time and a
 * UTC instant, and combine merges the two local parts into one Date.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.DataException;

import java.util.Calendar;
import java.util.Date;

public class DateTime extends DBData {
    public Date local_date;
    public Date local_time;
    public Date utc;

    public DateTime() {
        local_date = new Date();
        local_time = new Date();
        // Local parts start at the moment of construction, while utc starts at the epoch. A
        // default DateTime's utc therefore compares earlier than any later instant.
        utc = new Date(0);
    }

    public static DateTime fromJson(String jsonStr) {
        return gson.fromJson(jsonStr, DateTime.class);
    }

    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Takes year, month and day from local_date and hour, minute and second from local_time, in
     * the default time zone. Example: a local_time of 14:30:05 gives local_date's day at
     * 14:30:05.000. A null part throws in setTime.
     */
    public Date combine() {
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(this.local_date);

        Calendar calendarTime = Calendar.getInstance();
        calendarTime.setTime(this.local_time);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, calendarDate.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, calendarDate.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, calendarDate.get(Calendar.DAY_OF_MONTH));

            calendar.set(Calendar.HOUR_OF_DAY, calendarTime.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendarTime.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendarTime.get(Calendar.SECOND));
            // The calendar starts at the current instant, so without this line it would keep the
            // current millisecond.
            calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    @Override
    public String toString() {
        return "DateTime{" +
                "local_date=" + local_date +
               ", local_time=" + local_time +
                ", utc=" + utc +
                '}';
    }

    @Override
    public void validate() throws DataException {
        //DateTime never validate
    }
}
