/*
 * Holds one timestamped environmental reading for a sensor and converts it to and from JSON
 * through the inherited gson instance. load asks WebAPI for one sensor's readings between two
 * dates and hands the resulting list to the Volley success listener.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.serverAPI.WebAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>
 * 传感器环境数据类，包含湿度、温度和光照
 * </p>
 *
 */

public class SensorData extends DBData {
    public int sensor_id = -1;
    public Date local_date = new Date();
    public Date local_time = new Date();
    public double moisture = 0.0;
    public double temperature = 0.0;
    public double illumination = 0.0;


    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static SensorData fromJson(String val) {
        return gson.fromJson(val, SensorData.class);
    }

    public static List<SensorData> fromJsonArray(JSONArray jsonArray) {
        List<SensorData> sensorDataList = new ArrayList<>();
        try {
            // A JSONException ends the loop early; the trace is printed and the readings parsed
            // before the bad element are returned.
            for (int i = 0; i < jsonArray.length(); i++) {
                sensorDataList.add(fromJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sensorDataList;
    }

    /**
     * Accepts every reading, so no range checks are applied to moisture, temperature or
     * illumination.
     */
    @Override
    public void validate() {
        // no validation
    }

    public static void load(long id, Date from, Date to, Response.Listener<List<SensorData>> success, Response.ErrorListener failure) {
        WebAPI.getSensorData(id, from, to, success, failure);
    }

    @Override
    public String toString() {
        return "SensorData{" +
                "sensor_id=" + sensor_id +
                ", local_date=" + local_date +
                ", local_time=" + local_time +
                ", moisture=" + moisture +
                ", temperature=" + temperature +
                ", illumination=" + illumination +
                '}';
    }
}
