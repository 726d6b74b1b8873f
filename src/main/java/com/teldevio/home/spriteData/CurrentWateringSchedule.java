/*
 * Holds one zone's watering slot as sent by the server: UTC start and end times, local date and
 * times, and the MANUAL or other source that created it. fromJson rebuilds the local start and end
 * times after parsing, getTimeStatus places the slot before, during or after the present moment,
 * and skip turns the slot into a Schedule for a WebAPI call. CurrentDeviceGroup scans lists of
 * these objects to decide whether a group is watering or has a manual run pending.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.SpriteUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CurrentWateringSchedule extends DBData {
    public long device_id = -1;
    public long zone_id = -1;
    public long next_watering_zone_id = -1;
    public Date start_time = new Date();
    public Date end_time = new Date();
    public Date local_date = new Date();
    public Date local_start_time = new Date();
    public Date local_end_time = new Date();
    public long reason = 0;
    public Schedule.ScheduleType source = Schedule.ScheduleType.FIX;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static CurrentWateringSchedule fromJson(String json) {
        CurrentWateringSchedule schedule = gson.fromJson(json, CurrentWateringSchedule.class);
        // After Gson fills the fields, each local time is rebuilt from local_date together with
        // its parsed value through DateStringUtil.getFullFromDateTime. This line does not check
        // for null, so it needs a non-empty JSON object.
        schedule.local_start_time = DateStringUtil.getFullFromDateTime(schedule.local_date, schedule.local_start_time);
        schedule.local_end_time = DateStringUtil.getFullFromDateTime(schedule.local_date, schedule.local_end_time);
        return schedule;
    }
    public static List<CurrentWateringSchedule> fromJsonArray(JSONArray jsonArray) {
        List<CurrentWateringSchedule> schedules = new ArrayList<>();
        try {
            // A JSONException stops the loop, and the entries parsed up to that point are still
            // returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                schedules.add(fromJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return schedules;
    }
    @Override
    public void validate() throws DataException {
    }

    public int getSeconds(Date utcNow) {
        // Measures the time between the UTC form of end_time and the utcNow passed in, so callers
        // control the reference time.
        return SpriteUtils.timeDiffInSeconds(DateStringUtil.getUtcTime(end_time), utcNow);
    }

    /**
     * Classes the slot against the present moment. For example, with a start of 10:00 and an end
     * of 10:15, a time of 09:59 gives WILLWATER, 10:00 through 10:14:59 gives WATERING, and 10:15
     * or later gives WATERED.
     */
    public Schedule.ScheduleTimeStatus getTimeStatus() {
        Date utcNow = new Date();
        if (utcNow.before(DateStringUtil.getUtcTime(start_time))) {
            return Schedule.ScheduleTimeStatus.WILLWATER;
        } else if (utcNow.before(DateStringUtil.getUtcTime(end_time))) {
            return Schedule.ScheduleTimeStatus.WATERING;
        } else {
            return Schedule.ScheduleTimeStatus.WATERED;
        }
    }

    public void skip(Schedule.ScheduleSkipType type,
              final Response.Listener<Void> onSuccessListener,
              final Response.ErrorListener onErrorListener) {
        // Only the id, zone and time fields are carried into the Schedule, so device_id,
        // next_watering_zone_id, reason and source are not sent with the skip request.
        Schedule schedule = new Schedule();
        schedule.id = this.id;
        schedule.zone_id = this.zone_id;
        schedule.local_date = this.local_date;
        schedule.local_start_time = this.local_start_time;
        schedule.local_end_time = this.local_end_time;
        schedule.start_time = this.start_time;
        schedule.end_time = this.end_time;

        WebAPI.skipSchedule(schedule, type, onSuccessListener, onErrorListener);
    }

    @Override
    public String toString() {
        return "CurrentWateringSchedule{" +
                "device_id=" + device_id +
                ", zone_id=" + zone_id +
                ", next_watering_zone_id=" + next_watering_zone_id +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", local_date=" + local_date +
                ", local_start_time=" + local_start_time +
                ", local_end_time=" + local_end_time +
                ", reason=" + reason +
                ", source=" + source +
                '}';
    }
}
