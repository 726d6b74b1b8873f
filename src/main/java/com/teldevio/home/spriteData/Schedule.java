/*
 * Models one watering schedule entry. gson parses the server JSON, and fromJson then folds
 * local_date into the local start and end times. Static accessors read schedules, zones and
 * devices from Cache, while load, startWaterNow, stopWaterNow and skip forward requests to WebAPI
 * with Volley listeners. Time status comes from comparing the current or a given instant with
 * start_time and end_time after DateStringUtil.getUtcTime converts them. getProgram links a
 * schedule back to its program only for FIX schedules.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.SpriteUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>
 * 调度数据类，包含调度的时间、状态及相关操作
 * </p>
 *
 */

public class Schedule extends DBData {
    public int device_id = -1;
    public long zone_id = -1;

    public Date start_time = new Date();
    public Date end_time = new Date();

    public Date local_date = new Date();
    public Date local_start_time = new Date();
    public Date local_end_time = new Date();

    /**
     * For FIX schedules getProgram reads this as the program id; for the other sources getProgram
     * ignores it.
     */
    public long reason = 0;
    public ScheduleType source = ScheduleType.FIX;
    public ScheduleStatus status = ScheduleStatus.VALID;
    public DeviceMalfunction malfunction = DeviceMalfunction.NONE;

    public float current = -1.0f;
    public float voltage = -1.0f;
    public float volume = -1.0f;

    /**
     * Length in minutes as a double: the seconds difference from SpriteUtils.timeDiffInSeconds
     * divided by 60.0, so a 90-second difference gives 1.5 rather than being truncated to 1.
     */
    public double getDuration() {
        return (double) (SpriteUtils.timeDiffInSeconds(end_time, start_time)) / 60.0;
    }

    public int getSeconds() {
        return SpriteUtils.timeDiffInSeconds(end_time, start_time);
    }

    /**
     * Unlike getSeconds(), this converts end_time with DateStringUtil.getUtcTime before comparing
     * it with the given simulated time.
     */
    public int getSeconds(Date simulatedLocalTime) {
        return SpriteUtils.timeDiffInSeconds(DateStringUtil.getUtcTime(end_time), simulatedLocalTime);
    }

    public int getMinutes(Date simulatedLocalTime) {
        return SpriteUtils.timeDiffInMinutes(DateStringUtil.getUtcTime(start_time), simulatedLocalTime);
    }

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    /**
     * Parse through this method rather than through gson directly. The extra steps combine
     * local_date with the parsed local_start_time and local_end_time via
     * DateStringUtil.getFullFromDateTime, so the local times end up carrying the schedule's date.
     */
    public static Schedule fromJson(String val) {
        Schedule schedule = gson.fromJson(val, Schedule.class);
        schedule.local_start_time = DateStringUtil.getFullFromDateTime(schedule.local_date, schedule.local_start_time);
        schedule.local_end_time = DateStringUtil.getFullFromDateTime(schedule.local_date, schedule.local_end_time);

        return schedule;
    }

    public static List<Schedule> fromJsonArray(JSONArray jsonArray) {
        List<Schedule> schedules = new ArrayList<>();
        try {
            // On a JSONException the loop stops, the trace is printed and the schedules parsed so
            // far are returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                schedules.add(fromJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return schedules;
    }

    @Override
    public void validate() throws SpriteException {
        // no validation
    }


    /**
     * 调用WebAPI接口从服务器获取调度
     */
    public static void load(Response.Listener<Void> success, Response.ErrorListener failure) {
        WebAPI.getSchedules(success, failure);
    }

    public static List<Schedule> get() {
        return Cache.getSchedules();
    }

    /**
     * Linear scan of the cached schedules; returns null when no id matches.
     */
    public static Schedule get(long id) {
        for (Schedule schedule : Cache.getSchedules()) {
            if (schedule.id == id) {
                return schedule;
            }
        }

        return null;
    }


    /**
     * Classifies against the current clock. Before the UTC start gives WILLWATER, before the UTC
     * end gives WATERING, and anything else gives WATERED, so an instant exactly at start counts
     * as WATERING and one exactly at end as WATERED.
     */
    public ScheduleTimeStatus getTimeStatus() {
        ScheduleTimeStatus timeStatus = ScheduleTimeStatus.WATERED;

        Date now = new Date();
        if (now.before(DateStringUtil.getUtcTime(start_time))) {
            timeStatus = ScheduleTimeStatus.WILLWATER;
        } else if (now.before(DateStringUtil.getUtcTime(end_time))) {
            timeStatus = ScheduleTimeStatus.WATERING;
        }

        return timeStatus;
    }

    /**
     * 手动控制执行接口
     */
    public static void startWaterNow(long[] zones, double[] durations, int device,
                                     Response.Listener<Schedule[]> success, Response.ErrorListener failure) {
        WebAPI.startWaterNow(zones, durations, device, success, failure);
    }

    public static void stopWaterNow(Response.Listener<Void> success, Response.ErrorListener failure) {
        WebAPI.stopWaterNow(success, failure);
    }

    /**
     * 跳过调度的范围类型
     */
    public enum ScheduleSkipType {
        SCHEDULE,
        ZONE,
        DEVICE,
        GROUP
    }

    public void skip(ScheduleSkipType skipType, Response.Listener<Void> success, Response.ErrorListener failure) {
        WebAPI.skipSchedule(this, skipType, success, failure);
    }

    public Device getDevice() {
        return Cache.getDevice(device_id);
    }

    /**
     * Searches the cached zones for zone_id and returns null when none matches.
     */
    public Zone getZone() {
        for (Zone zone : Cache.getZones()) {
            if (zone.id == zone_id) {
                return zone;
            }
        }

        return null;
    }

    public Program getProgram() {
        if (source == ScheduleType.FIX) {
            return Program.get(reason);
        }

        return null;
    }

    public enum ScheduleType {
        SMART,
        FIX,
        MANUAL
    }

    public enum ScheduleStatus {
        VALID,
        EXECUTING,
        EXECUTED,
        CANCELLED,
        ERROR
    }

    public enum DeviceMalfunction {
        NONE,
        WATER_SHORTAGE,
        WATER_PIPE_BLOCK
    }

    public enum ScheduleTimeStatus {
        WATERED,
        WATERING,
        WILLWATER
    }


    /**
     * Same classification as getTimeStatus, but against the given date: start <= date < end gives
     * WATERING, start after date gives WILLWATER, and anything else keeps WATERED. For example,
     * with start 10:00 and end 10:30, a date of 10:30 is not before the end, so it falls through
     * to WATERED.
     */
    public ScheduleTimeStatus calTimeStatus(Date date) {
        ScheduleTimeStatus timeStatus = ScheduleTimeStatus.WATERED;
        if (( DateStringUtil.getUtcTime(start_time).before(date) ||  DateStringUtil.getUtcTime(start_time).equals(date))
                &&  DateStringUtil.getUtcTime(end_time).after(date)) {
            timeStatus = ScheduleTimeStatus.WATERING;
        } else if ( DateStringUtil.getUtcTime(start_time).after(date)) {
            timeStatus = ScheduleTimeStatus.WILLWATER;
        } else if ( DateStringUtil.getUtcTime(end_time).before(date)) {
            timeStatus = ScheduleTimeStatus.WATERED;
        }

        return timeStatus;
    }

    @Override
    public String toString() {
        return "Schedule{" +
                "device_id=" + device_id +
                ", zone_id=" + zone_id +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", local_date=" + local_date +
                ", local_start_time=" + local_start_time +
                ", local_end_time=" + local_end_time +
                ", reason=" + reason +
                ", source=" + source +
                ", status=" + status +
                ", malfunction=" + malfunction +
                ", current=" + current +
                ", voltage=" + voltage +
                '}';
    }


}
