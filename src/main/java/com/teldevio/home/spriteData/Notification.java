/*
 * A server notification about a device, sensor, hub or other source, parsed with gson. device_id
 * is read together with device_type to know what kind of item it names, and
 * Hub.getHubByEndDeviceId takes the same DeviceType. Load, update and destroy pass through WebAPI,
 * and update and destroy send this object.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Notification extends DBData {

    public int              user_id;
    /**
     * Defaults to DEVICE, while category and status default to DEVICE_STATUS and UNREAD. JSON
     * lacking those keys leaves these values in place when gson builds the object through the
     * no-argument constructor.
     */
    public DeviceType       device_type = DeviceType.DEVICE;
    public int              device_id; // Generic ID

    public NotificationCategory  category = NotificationCategory.DEVICE_STATUS;
    public String           title;
    public String           text;
    public DateTime         notify_time;
    public NotificationStatus    status = NotificationStatus.UNREAD;
    public String           desc;

    public enum DeviceType{
        DEVICE, SENSOR, POST, USER, HUB
    }

    public enum NotificationCategory {
        DEVICE_STATUS, SENSOR_STATUS, HUB_STATUS, SENSOR_SCHEDULE, MODEL_DATA_STATUS,
        SCHEDULE_STATUS, REGULATION_STATUS, COMMUNITY, SENSOR_DATA_ML, SENSOR_DATA_MI,
        SENSOR_DATA_MD, DEVICE_LOW_POWER, DEVICE_MALFUNCTION
    }

    public enum NotificationStatus {
        READ, UNREAD
    }



    public Notification() {
    }

    /**
     * No checks; validate never throws.
     */
    @Override
    public void validate() throws SpriteException {

    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static Notification fromJson(String jsonString) {
        return gson.fromJson(jsonString, Notification.class);
    }

    public static List<Notification> fromJsonArray(JSONArray jsonArray) {

        List<Notification> newList = new ArrayList<>();

        // A bad element stops the loop: its stack trace is printed and the notifications parsed so
        // far are returned.
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Notification item = fromJson(jsonArray.getJSONObject(i).toString());
                newList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newList;
    }

    //---- Server API

    public static void load(
            Response.Listener<List<Notification>>   callback,
            Response.ErrorListener                  errorListener) {
        // Unlike Event.load, the listener here receives the parsed list.
        WebAPI.getNotifications(callback, errorListener);
    }

    public void update(Response.Listener<Void>  callback,
                       Response.ErrorListener   errorListener) {
        // Sends this object's current state, status included.
        WebAPI.updateNotification(this, callback, errorListener);
    }

    public void destroy(Response.Listener<Void>     callback,
                        Response.ErrorListener      errorListener) {
        WebAPI.destroyNotification(this,callback, errorListener);
    }

    //---- End


    //---- Object implementation

    @Override
    public String toString() {
        return "Notification{" +
                "user_id=" + user_id +
                ", device_type=" + device_type +
                ", device_id=" + device_id +
                ", category=" + category +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", notify_time=" + notify_time +
                ", status=" + status +
                ", desc='" + desc + '\'' +
                '}';
    }

    //---- End
}
