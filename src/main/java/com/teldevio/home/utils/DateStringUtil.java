package com.teldevio.home.utils;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.teldevio.home.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting, parsing and calendar-field helpers. All work in the phone's time zone.
 * The server's utc fields hold UTC wall-clock time read as local time; getUtcTime turns such a
 * value into the real moment.
 */
public class DateStringUtil {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** "" for a null date. */
    public static String getDateString(String format, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /** null when the text is empty or does not match the format. */
    public static Date getDateByString(String format, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return new SimpleDateFormat(format, Locale.getDefault()).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The moment seconds after date, as "yyyy-MM-dd HH:mm:ss" (how the token expiry is kept). */
    public static String getTimePastSeconds(Date date, Integer seconds) {
        long plus = seconds == null ? 0 : seconds * 1000L;
        return getDateString("yyyy-MM-dd HH:mm:ss", new Date(date.getTime() + plus));
    }

    /** The real moment of a utc field (UTC wall-clock read as local time); null stays null. */
    public static Date getUtcTime(Date utc) {
        if (utc == null) {
            return null;
        }
        return new Date(utc.getTime() + TimeZone.getDefault().getOffset(utc.getTime()));
    }

    /** date moved days back; a negative count moves it forward. */
    public static Date getTimeBeforeDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    public static String getTimeStringBeforeDay(int days) {
        return getDateString("MMM dd", getTimeBeforeDay(new Date(), days));
    }

    /** Year, month and day of date with hour, minute and second of time (milliseconds zero). */
    public static Date getFullFromDateTime(Date date, Date time) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar clock = Calendar.getInstance();
        clock.setTime(time);
        day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, clock.get(Calendar.SECOND));
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /** getFullFromDateTime as "yyyy-MM-dd HH:mm:ss". */
    public static String getFullStringFromDateTime(Date date, Date time) {
        return getDateString("yyyy-MM-dd HH:mm:ss", getFullFromDateTime(date, time));
    }

    private static int getField(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    /** Month 1..12. */
    public static int getMonthInt(Date date) {
        return getField(date, Calendar.MONTH) + 1;
    }

    /** Day of the month 1..31. */
    public static int getDayInt(Date date) {
        return getField(date, Calendar.DAY_OF_MONTH);
    }

    /** Day of the week as Calendar numbers it: Sunday 1 .. Saturday 7. */
    public static int getWeekInt(Date date) {
        return getField(date, Calendar.DAY_OF_WEEK);
    }

    public static int getHourInt(Date date) {
        return getField(date, Calendar.HOUR_OF_DAY);
    }

    public static int getSecondInt(Date date) {
        return getField(date, Calendar.SECOND);
    }

    /** Month and day, e.g. "05/31"; two dates of the same day give the same text. */
    public static String getDayString(Date date) {
        return getDateString("MM/dd", date);
    }

    public static String getMonthDay(Context context, Date date) {
        return getDateString("MMM dd", date);
    }

    public static String getMonthString(Context context, Date date) {
        return getDateString("MMM", date);
    }

    /** Short weekday name from the app's strings, e.g. "Mon". */
    public static String getWeekString(Context context, Date date) {
        int[] names = {R.string.weekShortSun, R.string.weekShortMon, R.string.weekShortTue, R.string.weekShortWed,
                R.string.weekShortThu, R.string.weekShortFri, R.string.weekShortSat};
        return context.getString(names[getWeekInt(date) - 1]);
    }

    /**
     * A span of seconds in its largest whole unit as "value-unit", e.g. 125 gives "2-mins" and
     * 90000 "1-day": callers split it at the "-" (the sign of a negative span is dropped).
     */
    public static String getTimeString(long seconds, Context context) {
        long abs = Math.abs(seconds);
        long value;
        int one;
        int many;
        if (abs < 60) {
            value = abs;
            one = R.string.secondShort;
            many = R.string.secondsShort;
        } else if (abs < 3600) {
            value = abs / 60;
            one = R.string.minuteShort;
            many = R.string.minutesShort;
        } else if (abs < 86400) {
            value = abs / 3600;
            one = R.string.hourShort;
            many = R.string.hoursShort;
        } else {
            value = abs / 86400;
            one = R.string.dayLowerCase;
            many = R.string.daysLowerCase;
        }
        return value + "-" + context.getString(value == 1 ? one : many);
    }

    /** The app's locale, e.g. "en_US". */
    public static String getCurrentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    /**
     * Shows the chosen months on textView: "All months" when every flag is set, otherwise the
     * names of the set months from monthData, comma separated.
     */
    public static void months(String[] monthData, boolean[] monthly, TextView textView, Context context) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < monthly.length && i < monthData.length; i++) {
            if (monthly[i]) {
                names.add(monthData[i]);
            }
        }
        if (names.size() == monthly.length) {
            textView.setText(context.getString(R.string.monthAll));
        } else {
            textView.setText(TextUtils.join(", ", names));
        }
    }

    /** Lets the user pick a time, starting from the one textView shows, and writes it as "HH:mm". */
    public static void setTime(final TextView textView, Activity activity) {
        Calendar calendar = Calendar.getInstance();
        Date current = getTimeFromText(textView);
        if (current != null) {
            calendar.setTime(current);
        }
        new TimePickerDialog(activity, (view, hourOfDay, minute) ->
                textView.setText(String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute)),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
    }

    /** The "HH:mm" time a TextView shows, today (callers check it ends today); null when it shows none. */
    public static Date getTimeFromText(TextView textView) {
        Date time = getDateByString("HH:mm", textView.getText().toString());
        if (time == null) {
            return null;
        }
        Calendar t = Calendar.getInstance();
        t.setTime(time);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
        today.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /** The plant names comma separated; "" for none. */
    public static String transformedPlantValue(List<String> names) {
        if (names == null) {
            return "";
        }
        return TextUtils.join(", ", names);
    }
}
