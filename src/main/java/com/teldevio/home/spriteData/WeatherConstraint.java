/*
 * Describes a named weather rule that applies to a set of zones between start_on and end_on.
 * weather_data chooses the measured quantity, value holds a number for it, and effective_days
 * holds a day offset from -3 to 3. Validation first requires a non-empty name, then checks it
 * against the names in Constraint.get(). effectiveDescription and EffectiveDay give labels and
 * values for the same offsets.
 */
package com.teldevio.home.spriteData;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.teldevio.home.R;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.utils.SpriteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class WeatherConstraint extends DBData implements Serializable {

  public String name = "Rain";
  public Boolean enabled = true;
  public int[] zones = {};
  public Date start_on = new Date();
  /**
   * Defaults to 50 years after the moment the object is created, computed with
   * SpriteUtils.addYears.
   */
  public Date end_on = SpriteUtils.addYears(new Date(), 50);
  public WeatherData weather_data = WeatherData.EFF_RAIN;
  public Float value = 0.0f;

  /**
   * Uses the same offsets as EffectiveDay; the default -1 shows the label for the previous first
   * day.
   */
  public int effective_days = -1;

  /**
   * Negative offsets map to earlier-day labels, 0 to the rainy-day label and 1 to 3 to next-day
   * labels. Any value outside -3 to 3 falls back to the rainy-day label as well, so 5 shows the
   * same text as 0.
   */
  public static String effectiveDescription(Context context, int effectiveDays) {
    String desc;
    switch (effectiveDays) {
      case 3:
        desc = context.getString(R.string.settingPreferenceNext3Day);
        break;
      case 2:
        desc = context.getString(R.string.settingPreferenceNext2Day);
        break;
      case 1:
        desc = context.getString(R.string.settingPreferenceNext1Day);
        break;
      case 0:
        desc = context.getString(R.string.settingPreferenceRainyDay);
        break;
      case -1:
        desc = context.getString(R.string.settingPreferenceRainPrevious1th);
        break;
      case -2:
        desc = context.getString(R.string.settingPreferenceRainPrevious2th);
        break;
      case -3:
        desc = context.getString(R.string.settingPreferenceRainPrevious3th);
        break;
      default:
        desc = context.getString(R.string.settingPreferenceRainyDay);
    }

    return desc;
  }
  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  public static WeatherConstraint fromJson(String json) {
    return gson.fromJson(json, WeatherConstraint.class);
  }

  public static WeatherConstraint get(int id) {
    return null;
  }

  public static List<WeatherConstraint> get() {
    return null;
  }

  /**
   * The local check runs first, so an empty name is reported before any clash in the collection;
   * both errors use code 31.
   */
  @Override
  public void validate() throws SpriteException {
    local_validate();
    global_validate();
  }

  private void local_validate() throws DataException {
    if (TextUtils.isEmpty(name)) {
      throw new DataException(DataException.DataError.InvalidPropertyError, 31, "Name cannot be empty");
    }
  }

  /**
   * Entries with this object's id are skipped, so saving again under an unchanged name passes.
   * Names are compared exactly, and each entry needs a non-null name.
   */
  private void global_validate() throws DataException {
    List<Constraint> constraints = Constraint.get();
    for (Constraint constraint : constraints) {
      if (this.id != constraint.id) {
        if (constraint.name.equals(this.name)) {
          throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 31, "Constraint name \"" + constraint.name  + "\" is already in use");
        }
      }
    }
  }

  /**
   * A JSONException ends parsing and returns the constraints read before it.
   */
  public static List<WeatherConstraint> fromJsonArray(JSONArray objects) {
    List<WeatherConstraint> weatherConstraints = new ArrayList<>();
    try {
      for (int i = 0; i < objects.length(); i++) {
        weatherConstraints.add(WeatherConstraint.fromJson(objects.getJSONObject(i).toString()));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return weatherConstraints;
  }

  public void save(Response.Listener<WeatherConstraint> success, Response.ErrorListener failure) {
  }
  public void destroy(Response.Listener<Void> success, Response.ErrorListener failure) {
  }

  public void wob(Response.Listener<Void> success, Response.ErrorListener failure) {
  }

  @Override
  public String toString() {
    return "WeatherConstraint{" +
            "name='" + name + '\'' +
            ", id=" + id +
            ", zones=" + Arrays.toString(zones) +
            ", enabled=" + enabled +
            ", start_on=" + start_on +
            ", end_on=" + end_on +
            ", weather_data=" + weather_data +
            ", effective_days=" + effective_days +
            ", value=" + value +
            '}';
  }

  public enum WeatherData {
    EFF_RAIN,
    RAIN,
    T,
    TMIN,
    TMAX,
    WIND_SPEED,
  }

  /**
   * Each constant carries the integer stored in effective_days; toValue gives -3 for ThreeDaysAgo
   * through 3 for ThreeDaysLater.
   */
  public enum EffectiveDay {
    ThreeDaysAgo(-3),
    TwoDaysAgo(-2),
    TheDaysBefore(-1),
    ThatDay(0),
    AfterToday(1),
    TwoDaysLater(2),
    ThreeDaysLater(3);

    private int value;

    EffectiveDay(int value) {
      this.value = value;
    }

    public int toValue() {
      return value;
    }
  }


}
