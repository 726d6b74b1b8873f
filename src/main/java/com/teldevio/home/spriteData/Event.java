/*
 * Holds one time window for a device and zone, tagged with an operation and a reason type, as
 * parsed from server JSON. fromJson rebuilds start_time and end_time against date, and
 * fromJsonArray does that for each array element. The duration helpers then work on those rebuilt
 * times. Loading is handed to WebAPI, while the get methods read events from Cache.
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

public class Event extends DBData{

    /**
     * Ids default to -1 and the dates to the moment of construction until JSON supplies them.
     */
    public int device_id = -1;
    public long zone_id = -1;
    public int reason_id = -1;
    public Date date = new Date();
    public Date start_time = new Date();
    public Date end_time = new Date();
    public Operation operation = Operation.MUST_DO;
    public Reason_type reason_type = Reason_type.REGULATION;

    public enum Reason_type {
        SMART_SCHEDULE,
        FIX_SCHEDULE,
        MANUAL_SCHEDULE,
        USER_CONSTRAINT,
        SYS_CONSTRAINT,
        USER_WEATHER,
        SYS_WEATHER,
        USER_BUDGET,
        SYS_BUDGET,
        REGULATION,
        USER_MOISTURE,
        SYS_MOISTURE
    }

    public enum Operation {
        MUST_NOT,
        MUST_DO,
        PREFER_NOT,
        PREFER_DO
    }

    public Event() {
    }

    @Override
    public void validate() throws SpriteException {

    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static Event fromJson(String json) {

        // date must be parsed before the two lines below, since both merge it into the time fields
        // and overwrite them.
        Event event = gson.fromJson(json, Event.class);

        // Combine the event date with the start and end times
        event.start_time = DateStringUtil.getFullFromDateTime(event.date, event.start_time);
        event.end_time = DateStringUtil.getFullFromDateTime(event.date, event.end_time);

        return event;
    }

    @Override
    public String toString() {
        return "Event{" +
                "device_id=" + device_id +
                ", zone_id=" + zone_id +
                ", reason_id=" + reason_id +
                ", date=" + date +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", operation=" + operation +
                ", reason_type=" + reason_type +
                '}';
    }

    /**
     * Same computation as getDuration: end_time is passed first and start_time second to
     * SpriteUtils.timeDiffInSeconds.
     */
    public int getSeconds(){
        return SpriteUtils.timeDiffInSeconds(end_time, start_time);
    }

    public static void load(Response.Listener<Void>     callback,
                            Response.ErrorListener      errorListener) {
        WebAPI.getEvents(callback, errorListener);
    }

    public int getDuration(){
        return SpriteUtils.timeDiffInSeconds(end_time, start_time);
    }

    public int getDurationInHours() {
        // Divides in float and rounds to the nearest hour, e.g. 5400 s gives 1.5, which rounds to
        // 2, while 5399 s gives 1.
        return Math.round(Math.round((float)getDuration() / 3600));
    }



    public static List<Event> fromJsonArray(JSONArray jsonArray) {

        List<Event> events = new ArrayList<>();
        // On a malformed element the stack trace is printed and the events parsed before it are
        // returned.
        try {
            for(int i = 0; i < jsonArray.length(); i++) {
                Event item = fromJson(jsonArray.getJSONObject(i).toString());
                events.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return events;
    }


    public static List<Event> get() {
        return Cache.getEvents();
    }

    /**
     * Linear scan of the cached events by id; returns null when no event matches.
     */
    public static Event get(long id) {
        for (Event e : Cache.getEvents()) {
            if (e.id == id) {
                return e;
            }
        }
        return null;
    }
}
