/*
 * Summary of one device (owner id, name, model, serial, category, status and last activity) that
 * gson maps to and from JSON. DeviceGroup keeps a list of these to work out group status, images
 * and newest activity. Device.isExisted searches them by serial.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.DataException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DeviceInfo extends DBData {
    public int user_id;
    public String name;
    public String model;
    public String serial;
    public Device.DeviceCategory category;
    public Device.DeviceStatus status;
    /**
     * Has no default. DeviceGroup.last_active skips null values on later entries, but returns null
     * when the first entry's value is null.
     */
    public DateTime last_active;

    public DeviceInfo() {
        user_id = -1;
        name = "";
        model = "";
        serial = "";
        category = Device.DeviceCategory.IRRIGATION_CONTROLLER;
        status = Device.DeviceStatus.SETUP;
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static DeviceInfo fromJson(String jsonStr) {
        return gson.fromJson(jsonStr, DeviceInfo.class);
    }
    /**
     * Same as Device.fromJsonArray except that no settings step runs. A JSONException returns the
     * entries parsed so far.
     */
    public static List<DeviceInfo> fromJsonArray(JSONArray arraydata) {
        List<DeviceInfo> list = new ArrayList<>();
        try {
            for (int i = 0; i < arraydata.length(); i++) {
                DeviceInfo ui = DeviceInfo.fromJson(arraydata.getJSONObject(i).toString());
                list.add(ui);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String listToJson(List<DeviceInfo> ruleItems) {
        return gson.toJson(ruleItems);
    }

    @Override
    public void validate() throws DataException {
        //todo: validate
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "user_id=" + user_id +
                ", name='" + name + '\'' +
                ", model='" + model + '\'' +
                ", serial='" + serial + '\'' +
                ", category=" + category +
                ", status=" + status +
                ", last_active=" + last_active +
                '}';
    }
}
