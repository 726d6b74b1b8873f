/*
 * Carries the status, log, sync and watering times and battery readings for one device, and pushes
 * them to the server through WebAPI.updateBleDeviceInfo. Each save method sends the object
 * together with a list naming the fields to update, so callers can write one value without
 * touching the others. saveStatus chains a reload of the current group's index after its update.
 * fromJsonArray turns a server array into objects by parsing each element with Gson.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.WebAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BleDeviceInfo extends DBData {
    public long device_id = -1;
    public Device.DeviceStatus status = Device.DeviceStatus.SETUP;
    public String log = "";
    /**
     * Epoch zero and -1 are the values a fresh object carries until real ones are set or parsed.
     */
    public Date last_sync = new Date(0);
    public Date last_watering = new Date(0);
    public float battery_voltage = -1;
    public float battery_level = -1;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static BleDeviceInfo fromJson(String json) {
        return gson.fromJson(json, BleDeviceInfo.class);
    }

    /**
     * Each element is turned back into a string and parsed by fromJson; if reading an element
     * throws JSONException, the stack trace is printed and the objects parsed so far are returned.
     */
    public static List<BleDeviceInfo> fromJsonArray(JSONArray jsonArray) {
        List<BleDeviceInfo> allInfo = new ArrayList<>();
        try {
            for (int i=0; i < jsonArray.length(); i++)
                allInfo.add(fromJson(jsonArray.getJSONObject(i).toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return allInfo;
    }

    /**
     * No checks are made, so validate accepts any field values.
     */
    @Override
    public void validate() throws DataException {
    }

    public void save(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        // The names match this class's field names; device_id is not in the list.
        List<String> fields = Arrays.asList("status", "log", "last_sync", "last_watering", "battery_voltage", "battery_level");
        WebAPI.updateBleDeviceInfo(this, fields, listener, errorListener);
    }

    // After the status is saved, the current device group index is reloaded
    public void saveStatus(final Response.Listener<Void> listener, final Response.ErrorListener errorListener) {
        // When a group is current, the caller's listener runs only after the index reload
        // finishes; otherwise it runs at once with null. errorListener is shared, so a failure in
        // either the status update or the reload reaches it.
        Response.Listener<Void> l = new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                CurrentDeviceGroup cur = CurrentDeviceGroup.getCurrent();
                if (cur != null) {
                    WebAPI.loadIndex(cur.id, listener, errorListener);
                } else {
                    listener.onResponse(null);
                }
            }
        };
        List<String> fields = Arrays.asList("status");
        WebAPI.updateBleDeviceInfo(this, fields, l, errorListener);
    }

    public void saveLog(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        List<String> fields = Arrays.asList("log");
        WebAPI.updateBleDeviceInfo(this, fields, listener, errorListener);
    }

    public void saveLastWatering(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        List<String> fields = Arrays.asList("last_watering");
        WebAPI.updateBleDeviceInfo(this, fields, listener, errorListener);
    }

    public void saveLastSync(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        List<String> fields = Arrays.asList("last_sync");
        WebAPI.updateBleDeviceInfo(this, fields, listener, errorListener);
    }

    public void saveBattery(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        List<String> fields = Arrays.asList("battery_voltage", "battery_level");
        WebAPI.updateBleDeviceInfo(this, fields, listener, errorListener);
    }

    @Override
    public String toString() {
        return "BleDeviceInfo {" +
                "status='" + status + '\'' +
                ", log='" + log + '\'' +
                ", last_sync='" + last_sync + '\'' +
                ", last_watering='" + last_watering +'\'' +
                ", battery_voltage='" + battery_voltage +'\'' +
                ", battery_level='" + battery_level +'\'' +
                '}';
    }
}
