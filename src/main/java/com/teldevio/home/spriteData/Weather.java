/*
 * Holds one weather record: its date, unit system, icon type, temperatures, precipitation, wind
 * speed and humidity. Records are parsed from JSON with the shared Gson and taken from the cached
 * list by id. The icon type resolves to a drawable through getWeatherIcon and to a localized label
 * through IconType.toString(Context).
 */
package com.teldevio.home.spriteData;

import android.content.Context;

import com.teldevio.home.R;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.Cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Weather extends DBData {

  public Date date = new Date();
  public UnitType unit = UnitType.SI_UNIT;
  public IconType icon = IconType.CLEAR_DAY;
  public double T = 0;
  public double Tmin = 0;
  public double Tmax = 0;
  public double precip = 0;
  public double precip_prob = 0;
  public PrecipType precip_type = PrecipType.PRECIP_NONE;
  public double wind_speed = 0;
  public double humidity = 0;

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  public static Weather fromJson(String json) {
    return gson.fromJson(json, Weather.class);
  }

  /**
   * Parses entries in order; a JSONException ends the loop and returns what was parsed so far.
   */
  public static List<Weather> fromJsonArray(JSONArray objects) {
    List<Weather> weathers = new ArrayList<>();
    try {
      for (int i = 0; i < objects.length(); i++) {
        weathers.add(Weather.fromJson(objects.getJSONObject(i).toString()));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return weathers;
  }

  public static List<Weather> get() {
    return Cache.getWeathers();
  }

  /**
   * Scans the cached weather list by id and returns the first match, or null when nothing matches.
   */
  public static Weather get(int id) {
    for (Weather weather : get()) {
      if (weather.id == id) {
        return weather;
      }
    }
    return null;
  }

  @Override
  public void validate() throws SpriteException {
  }

  /**
   * Starts from the sun drawable, which also covers both clear types. Day and night variants share
   * one image, so PARTLY_CLOUDY_NIGHT gets the partly-cloudy-day image and FOG the day fog image.
   * Switching on a null icon throws NullPointerException.
   */
  public int getWeatherIcon() {
    int iconId = R.drawable.new_weather_sun;
    switch (icon) {
      case CLEAR_NIGHT:
      case CLEAR_DAY:
        iconId = R.drawable.new_weather_sun;
        break;
      case HAIL:
        iconId = R.drawable.new_weather_hail;
        break;
      case WIND:
        iconId = R.drawable.new_weather_wind;
        break;
      case FOG:
        iconId = R.drawable.new_weather_fog_day;
        break;
      case CLOUDY:
        iconId = R.drawable.new_weather_cloud;
        break;
      case PARTLY_CLOUDY_DAY:
      case PARTLY_CLOUDY_NIGHT:
        iconId = R.drawable.new_weather_partly_cloudy_day;
        break;
      case RAIN:
        iconId = R.drawable.new_weather_rain;
        break;
      case SLEET:
        iconId = R.drawable.new_weather_sleet;
        break;
      case SNOW:
        iconId = R.drawable.new_weather_snow;
        break;
      case THUNDERSTORM:
        iconId = R.drawable.new_weather_thunder;
        break;
      case TORNADO:
        iconId = R.drawable.new_weather_tornado;
        break;
    }
    return iconId;
  }


  /**
   * nameId points to the localized label. Several constants share one label: both partly-cloudy
   * types use the cloudy string, and TORNADO uses the thunderstorm string.
   */
  public enum IconType {
    CLEAR_DAY("Clear", R.string.weatherClear),
    CLEAR_NIGHT("Clear", R.string.weatherClear),
    RAIN("Rain", R.string.weatherRain),
    SNOW("Snow", R.string.weatherSnow),
    SLEET("Sleet", R.string.weatherSleet),
    WIND("Wind", R.string.weatherWind),
    FOG("Fog", R.string.weatherFog),
    CLOUDY("Cloudy", R.string.weatherCloudy),
    PARTLY_CLOUDY_DAY("Partly Cloudy", R.string.weatherCloudy),
    PARTLY_CLOUDY_NIGHT("Partly Cloudy", R.string.weatherCloudy),
    HAIL("Hail", R.string.weatherHail),
    THUNDERSTORM("Thunderstorm", R.string.weatherThunderstorm),
    TORNADO("Tornado", R.string.weatherThunderstorm),;

    private String name;

    private int nameId;

    IconType(String name, int nameId) {
      this.name = name;
      this.nameId = nameId;
    }

    /**
     * Needs a Context to look up the string resource, so it cannot stand in for the plain
     * toString().
     */
    public String toString(Context context) {
      return context.getString(nameId);
    }
  }

  @Override
  public String toString() {
    return "Weather{" +
            "date=" + date +
            ", unit=" + unit +
            ", icon=" + icon +
            ", T=" + T +
            ", Tmin=" + Tmin +
            ", Tmax=" + Tmax +
            ", precip=" + precip +
            ", precip_prob=" + precip_prob +
            ", precip_type=" + precip_type +
            ", wind_speed=" + wind_speed +
            ", humidity=" + humidity +
            '}';
  }

  /**
   * Package-private, so code outside this package only sees these through the unit field and
   * toString.
   */
  enum UnitType {
    US_UNIT,
    SI_UNIT
  }

  enum PrecipType {
    PRECIP_NONE,
    PRECIP_RAIN,
    PRECIP_SNOW,
    PRECIP_SLEET,
    PRECIP_HAIL,
  }

}
