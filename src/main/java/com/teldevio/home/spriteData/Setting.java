/*
 * Holds the account-wide scheduling and weather preferences: weather source, two preferred time
 * ranges, weather limits, address and active windows. Instances are written to and read from JSON
 * through the shared Gson instance. Reading through fromJson also resets any weather source
 * outside a fixed set of five to DEFAULT. clone builds a separate Setting whose address and
 * active-window list come from the clone methods of those types.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.WebAPI;

import java.util.ArrayList;
import java.util.List;

public class Setting extends DBData {

  /**
   * Gson may leave this null for a missing or unrecognised constant, so processWeatherSource
   * resets it to DEFAULT after parsing.
   */
  public WeatherSrc weather_src = WeatherSrc.DEFAULT;
  public boolean water_in_two_phases = false;
  public int prefer_start = 0;
  public int prefer_end = 0;
  public int prefer_start2 = 0;
  public int prefer_end2 = 0;
  public int min_schedule_gap = 1;
  public int sync_interval = 3600;
  public boolean no_soak_time = false;
  public float sys_wc_rain_value = 0;
  public int sys_wc_rain_days = -1;
  public int sys_wc_rain_days_future = 0;
  public RainType sys_wc_rain_type = RainType.EFF_RAIN;

  public float sys_wc_t_value = 0;
  public float sys_wc_wind_value = 0;
  public float sys_mc_value = (float)0.8;

  public Address address = new Address();

  /**
   * Has no initializer and stays null until assigned or parsed; cloneActiveWindows passes that
   * null through to the copy.
   */
  public List<ActiveWindow> active_windows;

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  /**
   * Gson returns null for empty input, so the null check skips normalisation and the caller gets
   * null back.
   */
  public static Setting fromJson(String json) {
    Setting setting = gson.fromJson(json, Setting.class);
    if (setting != null) {
      setting.processWeatherSource();
    }
    return setting;
  }

  /**
   * Keeps only DEFAULT, WUNDERGROUND_PWS, ACCUWEATHER, OPENWEATHERMAP and WEATHERFLOW_PWS, and
   * maps null or any other constant to DEFAULT. For example, a parsed APIXU becomes DEFAULT, while
   * ACCUWEATHER is left as it is.
   */
  public void processWeatherSource() {
    if (weather_src == null) {
      weather_src = WeatherSrc.DEFAULT;
    }
    if (weather_src != WeatherSrc.DEFAULT
            && weather_src != WeatherSrc.WUNDERGROUND_PWS
            && weather_src != WeatherSrc.ACCUWEATHER
            && weather_src != WeatherSrc.OPENWEATHERMAP
            && weather_src != WeatherSrc.WEATHERFLOW_PWS) {
      weather_src = WeatherSrc.DEFAULT;
    }
  }

  /**
   * Enums and primitives are copied by value. The address goes through Address.clone, and the
   * window list is rebuilt so that adding to or removing from the copy's list leaves this object's
   * list unchanged.
   */
  @Override
  public DBData clone() {
    Setting setting = new Setting();
    setting.id = id;
    setting.weather_src = weather_src;
    setting.water_in_two_phases = water_in_two_phases;
    setting.prefer_start = prefer_start;
    setting.prefer_end = prefer_end;
    setting.prefer_start2 = prefer_start2;
    setting.prefer_end2 = prefer_end2;
    setting.min_schedule_gap = min_schedule_gap;
    setting.sync_interval = sync_interval;
    setting.no_soak_time = no_soak_time;
    setting.sys_wc_rain_type = sys_wc_rain_type;
    setting.sys_wc_rain_value = sys_wc_rain_value;
    setting.sys_wc_rain_days = sys_wc_rain_days;
    setting.sys_wc_rain_days_future = sys_wc_rain_days_future;

    setting.sys_wc_t_value = sys_wc_t_value;
    setting.sys_wc_t_value = sys_wc_t_value;
    setting.sys_wc_wind_value = sys_wc_wind_value;

    setting.sys_mc_value = sys_mc_value;

    setting.address = (Address) address.clone();
    setting.active_windows = cloneActiveWindows();
    return setting;
  }

  /**
   * Builds a new list of cloned windows in the original order, or returns null when there is no list.
   */
  private List<ActiveWindow> cloneActiveWindows() {
    if (active_windows == null) {
      return null;
    }
    List<ActiveWindow> aws = new ArrayList<>();
    for (ActiveWindow activeWindow : active_windows) {
      aws.add(activeWindow.clone());
    }
    return aws;
  }

  @Override
  public void validate() throws DataException {
  }

  /**
   * Hands the station id to WebAPI. The outcome arrives later, through the Volley success or error
   * listener, not as a return value.
   */
  public static void checkPWSWeatherInfo(String wuid, Response.Listener<Void> success, Response.ErrorListener volleyFailure) {
    WebAPI.checkPWSWeatherInfo(wuid, success, volleyFailure);
  }

  @Override
  public String toString() {
    // Calls address.toString(), so address must be non-null here; active_windows is not part of
    // the output.
    return "Setting{" +
            "weather_src=" + weather_src +
            ", water_in_two_phases='" + water_in_two_phases + '\'' +
            ", prefer_start='" + prefer_start + '\'' +
            ", prefer_end='" + prefer_end + '\'' +
            ", prefer_start2='" + prefer_start2 + '\'' +
            ", prefer_end2='" + prefer_end2 + '\'' +
            ", min_schedule_gap='" + min_schedule_gap + '\'' +
            ", sync_interval='" + sync_interval + '\'' +
            ", no_soak_time='" + no_soak_time + '\'' +
            ", sys_wc_rain_value='" + sys_wc_rain_value + '\'' +
            ", sys_wc_rain_days_future='" + sys_wc_rain_days_future + '\'' +
            ", sys_wc_rain_type='" + sys_wc_rain_type + '\'' +
            ", sys_wc_rain_days='" + sys_wc_rain_days + '\'' +
            ", sys_wc_t_value='" + sys_wc_t_value + '\'' +
            ", sys_wc_wind_value='" + sys_wc_wind_value + '\'' +
            ", sys_mc_value='" + sys_mc_value + '\'' +
            ", address='" + address.toString() + '\'' +
            '}';
  }

  /**
   * Each constant carries a display name. getEnumByName matches on that display name, not on the
   * constant name, so "OpenWeatherMap" gives OPENWEATHERMAP while "OPENWEATHERMAP" falls through
   * to DEFAULT.
   */
  public enum WeatherSrc {
    DEFAULT("TeldevioWeather"),
    WUNDERGROUND("Weather Underground"),
    WUNDERGROUND_PWS("Weather Underground PWS"),
    WEATHERFLOW_PWS("Weather Flow PWS"),
    ACCUWEATHER("AccuWeather"),
    OPENWEATHERMAP("OpenWeatherMap"),
    APIXU("APIXU"),
    WEATHERBIT("WeatherBit"),
    WORLDWEATHER("WorldWeather"),
    AERISWEATHER("AerisWeahter"),
    VISUALCROSSING("VisualCrossing"),
    WEATHERAPI("WeatherApi");

    String name;

    WeatherSrc(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public static WeatherSrc getEnumByName(String name) {
      for (WeatherSrc enumType : values()) {
        if (enumType.name.equals(name)) {
          return enumType;
        }
      }
      return DEFAULT;
    }
  }

  /**
   * Each constant pairs a preference group with the label text shown for it.
   */
  public enum SettingPreferenceType {
    // name to display in setting module for each preference type
    VALID_TIME("Scheduling"),
    RAIN_CONSTRAINT("Rain"),
    TEMPERATURE_CONSTRAINT("Temperature"),
    WIND_CONSTRAINT("Wind");

    private String name;

    SettingPreferenceType(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Selects which rain figure the sys_wc_rain_* settings apply to; EFF_RAIN is the field default.
   */
  public enum RainType {
    EFF_RAIN,
    RAIN
  }

}
