/*
 * Carries time series of moisture, temperature, sunlight, rainfall, irrigation and used-volume
 * values together with their dates. They are loaded for a group, device or zone over a date range
 * at an hourly, daily, monthly or whole-range period. Objects are built from JSON with the shared
 * Gson, and the arrays stay null for any series the response does not contain.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.WebAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Statistic extends DBData {

  public Date[] dates;
  public double[] moisture;
  public double[] temperature;
  public double[] sunlight;
  public double[] rainfall;
  public double[] irrigation;
  public double[] used_volume;

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  public static Statistic fromJson(String json) {
    return gson.fromJson(json, Statistic.class);
  }

  /**
   * Parses entries in order; a JSONException ends the loop and returns the statistics parsed up to
   * that point.
   */
  public static List<Statistic> fromJsonArray(JSONArray objects) {
    List<Statistic> statistics = new ArrayList<>();
    try {
      for (int i = 0; i < objects.length(); i++) {
        statistics.add(Statistic.fromJson(objects.getJSONObject(i).toString()));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return statistics;
  }

  public void validate() throws SpriteException {

  }

  /**
   * scope and id together choose the group, device or zone. fields names the series to request,
   * and the Statistic is delivered asynchronously to success.
   */
  public static void load(DataScope scope, long id, Date start, Date end, DataPeriod period, String[] fields, Response.Listener<Statistic> success, Response.ErrorListener failure) {
    WebAPI.getStatistics(scope, id, start, end, period, fields, success, failure);
  }

  @Override
  public String toString() {
    return "Statistic{" +
            "dates=" + Arrays.toString(dates) +
            ", moisture=" + Arrays.toString(moisture) +
            ", temperature=" + Arrays.toString(temperature) +
            ", sunlight=" + Arrays.toString(sunlight) +
            ", rainfall=" + Arrays.toString(rainfall) +
            ", irrigation=" + Arrays.toString(irrigation) +
            ", used_volume=" + Arrays.toString(used_volume) +
            '}';
  }

  /**
   * Granularity of the requested series, from hourly buckets up to TOTALLY for the whole range.
   */
  public enum DataPeriod {
    HOURLY,
    DAILY,
    MONTHLY,
    TOTALLY,
  }

  public enum DataScope {
    GROUP,
    DEVICE,
    ZONE
  }
}
