/*
 * Static helpers shared across the app: click debouncing, Date arithmetic and comparisons,
 * reflective field diffing, duration text, and small Android window and resource tasks. Most
 * methods keep no state. isFastClick is the exception: it stores the time of its last call in a
 * static field that every caller shares. The Date comparisons go through Calendar in the default
 * time zone, while the add and diff helpers work on raw milliseconds with fixed unit lengths.
 */
package com.teldevio.home.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.teldevio.home.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SpriteUtils {
    private static final int MIN_CLICK_DELAY_TIME = 500;
    /**
     * Shared by all callers and updated on every isFastClick call, so a click on one button can
     * make a click on another count as fast.
     */
    private static long lastClickTime;

    public static void sleep(int ms){
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            Log.wtf(LogTag.SPRITE_UTILS, "Exception in sleep: " + e.getMessage());
        }
    }

    /**
     * Returns true when no more than 500 ms have passed since the previous call; e.g. calls at
     * t=1000 and t=1400 give true for the second. The timestamp is updated even when the result is
     * true, so steady taps every 400 ms stay fast.
     */
    public static boolean isFastClick() {
        long currentTime = System.currentTimeMillis();
        boolean isFastClick;
        if (currentTime - lastClickTime <= MIN_CLICK_DELAY_TIME) {
            isFastClick = true;
        } else {
            isFastClick = false;
        }
        lastClickTime = currentTime;
        return isFastClick;
    }


    /**
     * The trailing L makes these long values, so multiplying them by an int count in the helpers
     * below is done in long arithmetic.
     */
    static final long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24L;
    static final long ONE_MINUTE_IN_MILLIS = 1000 * 60L;
    static final long ONE_SECOND_IN_MILLIS = 1000L;

    /**
     * Years and months go through Calendar because their length varies; e.g. adding one month to
     * Jan 31 gives the last day of February.
     */
    public static Date addYears(Date date, int years) {
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.YEAR, years);
        return cal.getTime();
    }

    public static Date addMonths(Date date, int months) {
        Calendar cal=Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }

    /**
     * Adds exact 24-hour spans, so across a daylight-saving change the wall-clock hour shifts by
     * one, unlike Calendar-based addition.
     */
    public static Date addDays(Date dt, int days){
        return new Date(dt.getTime() + days * ONE_DAY_IN_MILLIS);
    }

    public static Date addMinutes(Date dt, int minutes){
        return new Date(dt.getTime() + minutes * ONE_MINUTE_IN_MILLIS);
    }

    public static Date addSeconds(Date dt, int seconds){
        return new Date(dt.getTime() + seconds * ONE_SECOND_IN_MILLIS);
    }

    /**
     * Rounds to the nearest whole unit and is negative when d1 is before d2; e.g. 36 hours apart
     * is 1.5 days, which rounds to 2.
     */
    public static int timeDiffInDays(Date d1, Date d2){
        return (int)Math.round((d1.getTime()-d2.getTime())/ (double) ONE_DAY_IN_MILLIS);
    }

    public static int timeDiffInMinutes(Date d1, Date d2){
        return (int)Math.round((d1.getTime()-d2.getTime())/ (double) ONE_MINUTE_IN_MILLIS);
    }

    public static int timeDiffInSeconds(Date d1, Date d2){
        return (int)Math.round((d1.getTime()-d2.getTime())/ (double) ONE_SECOND_IN_MILLIS);
    }

    /**
     * Two dates are the same when year and day of year match in the default time zone. A null
     * argument gives false rather than throwing.
     */
    public static boolean sameDate(Date d1, Date d2){
        if(d1 == null || d2 == null){
            return false;
        }
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        return (c1.get(Calendar.YEAR)  == c2.get(Calendar.YEAR) &&
                c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
                c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Compares against the current clock on each call. Unlike sameDate it has no null check, so d1
     * must not be null.
     */
    public static boolean isToday(Date d1){
        Calendar now = Calendar.getInstance();
        Calendar d1Cal = Calendar.getInstance();
        d1Cal.setTime(d1);
        return (d1Cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                d1Cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
    }

    public static Date getTodayDate(){
        Calendar now = Calendar.getInstance();
        return now.getTime();
    }

    /**
     * Compares calendar dates only and ignores time of day. Two times on the same date return
     * false.
     */
    public static boolean isAfterByDate(Date d1, Date d2){
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        if(c1.get(Calendar.YEAR) != c2.get(Calendar.YEAR)){
            return c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR);
        }else if(c1.get(Calendar.MONTH) != c2.get(Calendar.MONTH)){
            return c1.get(Calendar.MONTH) > c2.get(Calendar.MONTH);
        }else if(c1.get(Calendar.DAY_OF_YEAR) != c2.get(Calendar.DAY_OF_YEAR)){
            return c1.get(Calendar.DAY_OF_YEAR) > c2.get(Calendar.DAY_OF_YEAR);
        }else{
            return false;
        }
    }

    /**
     * Ignores the date and compares only hour, minute and second, so 23:00 yesterday counts as
     * after 08:00 today. Milliseconds are ignored.
     */
    public static boolean isAfterByTime(Date d1, Date d2){
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        if(c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY)){
            return c1.get(Calendar.HOUR_OF_DAY) > c2.get(Calendar.HOUR_OF_DAY);
        }else if(c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE)){
            return c1.get(Calendar.MINUTE) > c2.get(Calendar.MINUTE);
        }else if(c1.get(Calendar.SECOND) != c2.get(Calendar.SECOND)){
            return c1.get(Calendar.SECOND) > c2.get(Calendar.SECOND);
        }else{
            return false;
        }
    }

    /**
     * Same ordering as isAfterByTime, except that times equal down to the second return true.
     */
    public static boolean isGreaterOrEqualByTime(Date d1, Date d2){
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);
        if(c1.get(Calendar.HOUR_OF_DAY) != c2.get(Calendar.HOUR_OF_DAY)){
            return c1.get(Calendar.HOUR_OF_DAY) > c2.get(Calendar.HOUR_OF_DAY);
        }else if(c1.get(Calendar.MINUTE) != c2.get(Calendar.MINUTE)){
            return c1.get(Calendar.MINUTE) > c2.get(Calendar.MINUTE);
        }else if(c1.get(Calendar.SECOND) != c2.get(Calendar.SECOND)){
            return c1.get(Calendar.SECOND) > c2.get(Calendar.SECOND);
        }else{
            return true;
        }
    }

    public static boolean intArrayContains(int[] A, int target){
        if(A == null || A.length < 1){
            return false;
        }
        for (int i : A) {
            if (i == target) {
                return true;
            }
        }
        return false;
    }

    public static boolean longArrayContains(long[] A, long target){
        if(A == null || A.length < 1){
            return false;
        }
        for (long i : A) {
            if (i == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the names of fields declared directly on oldObj's class, not inherited ones, whose
     * toString values differ between the two objects. Null counts as an empty string, so null and
     * "" are treated as equal. Any exception, such as newObj lacking one of the fields, stops the
     * scan and returns the names found so far.
     */
    public static List<String> getChangedField(Object oldObj, Object newObj) {
        List<String> list = new ArrayList<String>();
        try {
            Class oldClass = oldObj.getClass();//得到目标对象的类类型
            Field[] oldFields = oldClass.getDeclaredFields();
            for (Field field : oldFields) {
                field.setAccessible(true);
                Object fld1_old = field.get(oldObj);
                Object fld1_new = field.get(newObj);
                String s1 = fld1_old == null ? "" : fld1_old.toString();
                String s2 = fld1_new == null ? "" : fld1_new.toString();
                if (!s1.equals(s2)) {
                    list.add(field.getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Equality is by toString text, with null read as "", so two nulls, or null and an object that
     * prints "", count as the same.
     */
    public static boolean sameObject(Object old, Object obj) {
        String s1 = "";
        String s2 = "";
        try {
            s1 = old == null ? "" : old.toString();
            s2 = obj == null ? "" : obj.toString();
            if (s1.equals(s2)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Counts whole minutes only and drops leftover seconds; under 60 seconds it returns "". E.g.
     * 3725 s is 62 minutes, so the result is 1 hour plus 2 minutes, built from the hour and
     * minutes string resources. 7200 s gives 2 hours with no minute part.
     */
    public static String secToTime(Context mContext, int time) {
        // 設置格式
        String timeStr = "";
        int hour = 0;
        int minute = 0;
        if (time < 60) {
            return "";
        }else {
            minute = time / 60;
            if(minute < 60 && minute > 1){
                timeStr = minute + " " + mContext.getString(R.string.minutes);
            }else if(minute == 1){
                timeStr = minute + " " + mContext.getString(R.string.minute);
            }else if(minute >= 60){
                hour = minute / 60;
                minute = minute % 60;
                timeStr = hour > 1 ? hour + " " + mContext.getString(R.string.hours) : hour + " " + mContext.getString(R.string.hour);
                String minuteStr = "";
                if(minute > 1){
                    minuteStr = minute + " " + mContext.getString(R.string.minutes);
                }else if(minute == 1){
                    minuteStr = minute + " " + mContext.getString(R.string.minute);
                }
                // Adds the separating space only when there is a minute part, so an exact hour has
                // no trailing space.
                minuteStr = !TextUtils.isEmpty(minuteStr) ? " " + minuteStr : "";
                timeStr += minuteStr;
            }
        }
        return timeStr;
    }

    public static void hideDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            // Assumes the dialog's context is a ContextWrapper. Its base context shows whether the
            // dialog belongs to an Activity.
            final Context mContext = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (mContext instanceof Activity) {
                Activity mActivity = (Activity) mContext;
                // Skips dismiss while the owning Activity is finishing or destroyed. Dialogs with
                // a non-Activity base context are dismissed unconditionally.
                if(!mActivity.isFinishing() && !mActivity.isDestroyed() ){
                    dialog.dismiss();
                }
            }
            else
                dialog.dismiss();
        }
    }

    public static void setStatusBarUpper(Activity activity, int colorId) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and system bar backgrounds enabled for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorId));
    }


    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name. If the id is not found, the
        // method returns 0.
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = activity.getResources().getDimensionPixelSize(resId);
        }
        return result;
    }


    public static String getItemFromArray(Context context, int resId, int index){
        String[] stringArray = context.getResources().getStringArray(resId);
        // Logs and returns "" when the index is at or beyond the array length.
        if(stringArray != null && stringArray.length >= 1 && stringArray.length > index){
            return stringArray[index];
        }else{
            Log.i("SpriteUtils", "getItemFromArray error, arrayId:" + resId + "index: " + index);
            return "";
        }
    }

    public static int bool2Int(boolean b){
        return b ? 1 : 0;
    }

    /**
     * return battery's real level percentage (0%-100%)
     * return 0 when the given level is not positive
     * @param percentage Battery level percentage (0.0~1.0)
     */
    public static int getRealBatteryLevel(float percentage){
        if(percentage <= 0){
            return 0;
        }else{
            // Truncates rather than rounds; e.g. 0.999 gives 99.
            return (int)(percentage * 100);
        }
    }
}
