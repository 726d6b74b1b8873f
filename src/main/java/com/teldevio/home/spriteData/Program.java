/*
 * Holds one watering program: which zones run, for how many minutes each, and on which dates,
 * times, weekdays, months and repeat rule. Instances are serialized with the inherited gson and
 * read from Cache, while server changes go through WebAPI with Volley callbacks. end_time derives
 * the finishing moment from start_time, durations and the current device group's minimum gap.
 * validate runs field checks first, then compares against the cached programs, using end_time,
 * checkOverlap and the device or zone sets to reject clashes. getWateringTask turns the same
 * fields into a WateringTaskManager task and adds rain-delay data from Info.
 */
package com.teldevio.home.spriteData;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.teldevio.home.R;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.ComparatorDate;
import com.teldevio.home.utils.DateStringUtil;
import com.teldevio.home.utils.DateTimeUtil;
import com.teldevio.home.utils.SpriteUtils;
import com.teldevio.home.utils.WateringTaskManager;
import com.teldevio.home.utils.settingPopupTimeUtils.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program extends DBData implements Serializable {
  /**
   * Repeat rules; checkOverlap handles every pair of them, and getWateringTask maps each to a
   * WateringTaskManager repeat type, with INTERVAL using interval_days.
   */
  public enum RepeatOpt {
    NONE,
    WEEKLY,
    INTERVAL,
    EVENDAY,
    ODDDAY,
  };

  public String name;
  public long[] zones;
  public boolean enabled;
  public Date start_on;
  public Date end_on;
  public Date start_time;
  /**
   * Holds one entry per zone at the same index; local_validate rejects arrays of different
   * lengths.
   */
  public double durations[]; // in minutes; multiplied by 60 to get seconds
  public RepeatOpt repeat_opt;
  /**
   * Used as the divisor in checkOverlap and compareIntervalAndIInterval whenever either side
   * repeats by INTERVAL.
   */
  public int interval_days; // for interval repeat; default is 0
  public boolean is_backup;
  public boolean is_manual;
  /**
   * Holds seven flags; getWateringTask maps index i to day number (i+2)%7, with 0 read as 7, so
   * index 0 becomes 2 and index 6 becomes 1.
   */
  public boolean[] weekly;
  /**
   * Holds twelve flags; getWateringTask treats index i as month i+1.
   */
  public boolean[] monthly;

  /**
   * Defaults are no zones, enabled, every weekday and month allowed, both dates set to now, start
   * time thirty minutes from now, and weekly repeat.
   */
  public Program() {
    name = "";
    zones = new long[0];
    enabled = true;

    start_time = ComparatorDate.minutePlus(new Date(), 30);
    durations = new double[0];
    repeat_opt = RepeatOpt.WEEKLY;
    start_on = new Date();
    end_on = new Date();
    weekly = new boolean[]{true, true, true, true, true, true, true};
    monthly = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true};
    is_manual = false;
  }

  /**
   * Adds the run length to start_time and returns a new Date, leaving start_time unchanged. Each
   * zone counts its duration plus the group's min_schedule_gap, converted from minutes to seconds.
   * One gap is then taken off, since none follows the last zone. Example: durations {10, 5} with
   * gap 2 give 12*60 + 7*60 - 120 = 1020 s, so the end is 17 minutes after the start.
   */
  public Date end_time() {
    //get total end time
    int totalMinutes;
    CurrentDeviceGroup currentDeviceGroup = CurrentDeviceGroup.getCurrent();
    // In ORGANIZE groups each device's zones are summed separately and the longest device total
    // sets the span; a device with none of this program's zones yields minus one gap and never
    // beats the starting 0.
    if (currentDeviceGroup.group_type == DeviceGroup.GroupType.ORGANIZE) {
      int overspanMinutes = 0;
      for (Device d : Device.get()) {
        int total = 0;
        for (int i = 0; i < zones.length; i++) {
          Zone zone = Zone.get(zones[i]);
          if (zone.device_id == d.id) {
            // Zone.get is looked up per index so that durations[i] stays paired with zones[i]; the
            // compound add truncates the double sum to int on each step.
            total += (durations[i] + currentDeviceGroup.setting.min_schedule_gap) * 60;
          }
        }
        int current = total - currentDeviceGroup.setting.min_schedule_gap * 60;
        if (current > overspanMinutes) {
          overspanMinutes = current;
        }
      }
      totalMinutes = overspanMinutes;
    } else {
      int total = 0;
      for (Double duration : durations) {
        total += (duration + currentDeviceGroup.setting.min_schedule_gap) * 60;
      }
      totalMinutes = total - currentDeviceGroup.setting.min_schedule_gap * 60;
    }
    //set end date and time
    Date temp = new Date(start_time.getTime());
    // totalMinutes holds seconds at this point, so multiplying by 1000 gives the millisecond
    // offset.
    temp.setTime(start_time.getTime() + totalMinutes * 1000);
    return temp;
  }

  @Override
  public String toJson() {
    return gson.toJson(this);
  }

  static public Program fromJson(String json) {
    return gson.fromJson(json, Program.class);
  }

  /**
   * Converts each element through its string form; a JSONException ends the loop and returns the
   * programs parsed before it.
   */
  static public List<Program> fromJsonArray(JSONArray arr) {
    List<Program> pgs = new ArrayList<>();
    try {
      for (int i = 0; i < arr.length(); i++) {
        JSONObject obj = arr.getJSONObject(i);
        Program pg = Program.fromJson(obj.toString());
        pgs.add(pg);
      }
    } catch (JSONException e1) {
      e1.printStackTrace();
    }
    return pgs;
  }

  /**
   * Builds JSON holding only the keys listed in needParam, rewriting start_on and end_on as
   * yyyy-MM-dd and start_time as HH:mm:ss in the default locale. A value that parseDate cannot
   * read is kept as serialized. An empty needParam, or a JSONException, returns the full toJson
   * output instead.
   */
  public String excludedFilter(List<String> needParam) {
    JSONObject js = new JSONObject();
    String json = this.toJson();
    List<String> listDate = Arrays.asList("start_on", "end_on");
    List<String> listTime = Arrays.asList("start_time");
    SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
    if (needParam.size() > 0) {
      try {
        //filter property from json
        JSONObject obj = new JSONObject(json);
        Iterator keys = obj.keys();
        while (keys.hasNext()) {
          String key = (String) keys.next();
          if (needParam.contains(key)) {
            Object o = obj.get(key);
            //filter date
            if (listDate.contains(key)) {
              try {
                o = sdfDate.format(parseDate(o.toString()));
              } catch (Exception e) {  //do nothing

              }
            }
            //filter time
            if (listTime.contains(key)) {
              try {
                o = sdfTime.format(parseDate(o.toString()));
              } catch (Exception e) {  //do nothing

              }

            }
            js.put(key, o);
          }
        }
        return js.toString();
      } catch (JSONException e) {
        String TAG = "DBData";
        Log.e(TAG, "excludedFilter error: " + e.toString());
      }
    }
    return this.toJson();
  }

  //change string to Date.
  private Date parseDate(String str) throws ParseException {
    // A string made only of digits is taken as epoch milliseconds. Anything else must begin with
    // yyyy-MM-dd'T'HH:mm:ss; SimpleDateFormat.parse reads only that leading match and ignores any
    // text after it.
    Date date;
    //if the property is timestamp
    if (str.matches("\\d+")) {
      date = new Date(Long.parseLong(str));
    } else {
      SimpleDateFormat sdfp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
      date = sdfp.parse(str);
    }
    return date;
  }

  /**
   * Field checks run before the collection checks, so a malformed program fails without being
   * compared to the cached programs.
   */
  @Override
  public void validate() throws SpriteException {
    local_validate();;
    global_validate();;
  }

  /**
   * Codes 21, 22, 24, 25 and 26 mark which rule failed. The zone count and length checks come
   * before end_time is called, because end_time reads durations by zone index.
   */
  private void local_validate() throws DataException {
    if (TextUtils.isEmpty(name))
      throw new DataException(DataException.DataError.InvalidPropertyError, 21, "Name cannot be empty");

    if (zones.length == 0)
      throw new DataException(DataException.DataError.InvalidPropertyError, 22, "No zone is selected");

    if (zones.length != durations.length)
      throw new DataException(DataException.DataError.InvalidPropertyError, 24, "Zones and durations size do not match");

    if (start_on.after(end_on))
      throw new DataException(DataException.DataError.InvalidPropertyError, 25, "End on is earlier than start on");

    // A non-manual program must end on a day SpriteUtils.isToday accepts; for any program, a
    // start_time after the computed end also fails.
    if ((!is_manual && !SpriteUtils.isToday(end_time()))|| start_time.after(end_time()))
      throw new DataException(DataException.DataError.InvalidPropertyError, 26, "Program can not cross a day");
  }

  /**
   * Compares this program with each cached one other than itself. A manual program skips every
   * check, name uniqueness included; otherwise only enabled, non-backup programs are tested for
   * clashes.
   */
  private void global_validate() throws DataException {
    for (Program p : get())
      if (id != p.id && !is_manual) {
        if (p.name.equals(name))
          throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 21, "Program name \"" + p.name + "\" is already in use");

        if (p.enabled && !p.is_backup) {
          // Two ranges overlap when neither starts after the other ends; dates are compared by day
          // here, and samePeriod applies the same test to times of day using each end_time.
          boolean sameDate = !SpriteUtils.isAfterByDate(start_on, p.end_on) && !SpriteUtils.isAfterByDate(p.start_on, end_on);
          boolean samePeriod = !SpriteUtils.isGreaterOrEqualByTime(start_time, p.end_time()) && !SpriteUtils.isGreaterOrEqualByTime(p.start_time, end_time());
          boolean sameMonth = false;
          boolean sameDay = false;
          boolean sameZones = false;
          boolean sameDefaultLocation = false;

          //default location
          int[] deviceId = new int[getDeviceIds().size()];
          // Copied into an int array for SpriteUtils.intArrayContains; sameDefaultLocation becomes
          // true when the two programs share at least one device.
          for (int i = 0; i < getDeviceIds().size(); i++) {
            deviceId[i] = getDeviceIds().get(i);
          }
          for (int deviceID1 : p.getDeviceIds()) {
            if (SpriteUtils.intArrayContains(deviceId, deviceID1)) {
              sameDefaultLocation = true;
              break;
            }
          }

          // sameZones is true when any zone id appears in both programs.
          for (long s : p.zones) {
            if (SpriteUtils.longArrayContains(zones, s)) {
              sameZones = true;
              break;
            }
          }

          // Any month flagged in both programs sets sameMonth.
          for(int i = 0; i <= 11; i++) {
            if(monthly[i] && p.monthly[i]) {
              sameMonth = true;
              break;
            }
          }

          for(int i = 0; i <= 6; i++) {
            if(weekly[i] && p.weekly[i]) {
              sameDay = true;
              break;
            }
          }

          // A clash needs overlapping dates, times and months plus a repeat overlap from
          // checkOverlap. What must also be shared depends on the group: a device for non-virtual
          // ORGANIZE, nothing more for non-virtual EXPAND, and a zone for virtual groups.
          if (sameDate && samePeriod && sameMonth && !is_backup && checkOverlap(p)) {
            if ((!CurrentDeviceGroup.getCurrent().isVirtual() && CurrentDeviceGroup.getCurrent().group_type == DeviceGroup.GroupType.ORGANIZE && sameDefaultLocation)
                    || (!CurrentDeviceGroup.getCurrent().isVirtual() && CurrentDeviceGroup.getCurrent().group_type == DeviceGroup.GroupType.EXPAND)
                    || (CurrentDeviceGroup.getCurrent().isVirtual() && sameZones)) {
              // Against a regular program the clash always throws; against a manual one it throws
              // only when isValidManual returns true.
              if (!(p.is_manual)) {
                throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 22, "The program conflicts with another program: " + p.name);
              } else if (isValidManual(p)) {
                throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 22, "\nThe program conflicts with manual run");
              }
            }
          }
        }
      }
  }

  /**
   * Decides whether the two repeat rules can fall on a common day; the date ranges are checked by
   * the caller. NONE runs once on start_on and is tested against the other rule directly. WEEKLY
   * and INTERVAL count as overlapping with even- and odd-day rules outright, and EVENDAY against
   * ODDDAY never overlaps.
   */
  private boolean checkOverlap(Program p) {
    switch (repeat_opt) {
      case NONE:
        switch (p.repeat_opt) {
          case NONE:
            return DateUtils.isSameDay(start_on, p.start_on);
          case WEEKLY:
            // The weekday index is getWeekInt(start_on) shifted by five, modulo seven, to match
            // the order of the weekly array.
            return p.weekly[(DateStringUtil.getWeekInt(start_on) +5)%7];
          case INTERVAL:
            // A one-off run meets an interval program only on or after that program's start_on and
            // at a whole multiple of interval_days from it.
            return !SpriteUtils.isAfterByDate(p.start_on, start_on) && SpriteUtils.timeDiffInDays(start_on, p.start_on)%p.interval_days == 0;
          case EVENDAY:
            return DateStringUtil.getDayInt(start_on)%2 == 0;
          case ODDDAY:
            return DateStringUtil.getDayInt(start_on)%2 != 0;
        }
      case WEEKLY:
        switch (p.repeat_opt) {
          case NONE:
            return weekly[(DateStringUtil.getWeekInt(p.start_on) +5)%7];
          case WEEKLY:
            // Two weekly programs overlap when some weekday is enabled in both.
            for(int i = 0; i< weekly.length; i++){
              if(weekly[i] == p.weekly[i] && weekly[i]) return true;
            }
            return false;
          case INTERVAL:
            // An interval that is not a multiple of seven moves through every weekday, so it
            // counts as overlapping. A multiple of seven, such as 14, always lands on start_on's
            // weekday, and that weekday is then checked.
            return p.interval_days%7 != 0 || weekly[(DateStringUtil.getWeekInt(p.start_on) +5)%7];
          case EVENDAY:
          case ODDDAY:
            return true;
        }
      case INTERVAL:
        switch (p.repeat_opt) {
          case NONE:
            return !SpriteUtils.isAfterByDate(start_on, p.start_on) && SpriteUtils.timeDiffInDays(p.start_on, start_on)%interval_days==0;
          case WEEKLY:
            return interval_days%7 != 0 || p.weekly[(DateStringUtil.getWeekInt(start_on) +5)%7];
          case INTERVAL:
            return compareIntervalAndIInterval(p);
          case EVENDAY:
          case ODDDAY:
            return true;
        }
      case EVENDAY:
        switch (p.repeat_opt) {
          case NONE:
            return DateStringUtil.getDayInt(p.start_on)%2 ==0;
          case WEEKLY:
          case INTERVAL:
          case EVENDAY:
            return true;
          case ODDDAY:
            return false;
        }
      case ODDDAY:
        switch (p.repeat_opt) {
          case NONE:
            return DateStringUtil.getDayInt(p.start_on)%2 !=0;
          case WEEKLY:
          case INTERVAL:
          case ODDDAY:
            return true;
          default:
            return false;
        }
    }
    return false;
  }

  /**
   * Measures the whole-day gap between the two start dates in either order. Two series with steps
   * a and b share a day exactly when the gap is a multiple of gcd(a, b); when one interval divides
   * the other, that gcd is the smaller interval. Example: intervals 4 and 6 give gcd 2, so starts
   * 3 days apart never coincide, while starts 2 days apart do.
   */
  private boolean compareIntervalAndIInterval(Program p) {
    int daysBetween;
    if(SpriteUtils.isAfterByDate(start_on, p.start_on)) {
      daysBetween = SpriteUtils.timeDiffInDays(start_on, p.start_on);
    } else {
      daysBetween = SpriteUtils.timeDiffInDays(p.start_on, start_on);
    }

    if (interval_days == p.interval_days) {
      return daysBetween%interval_days==0;
    } else {
      if (interval_days%p.interval_days == 0  || p.interval_days%interval_days == 0) {
        return daysBetween%Math.min(interval_days, p.interval_days) == 0;
      } else {
        return daysBetween%gcd(Math.max(interval_days, p.interval_days), Math.min(interval_days, p.interval_days)) == 0;
      }
    }
  }

  /**
   * Euclid's algorithm; the caller passes the larger value first, e.g. gcd(6, 4) -> gcd(4, 2) ->
   * gcd(2, 0) = 2.
   */
  private int gcd(int x, int y) {
    return y == 0 ? x : gcd(y, x % y);
  }

  /**
   * Returns false only when the group's last manual run, combined into one Date, lies within p's
   * start_time to end_time window by time of day. With no current group or no last run it returns
   * true, so the caller reports a conflict.
   */
  private boolean isValidManual(Program p) {
    if (CurrentDeviceGroup.getCurrent() != null && CurrentDeviceGroup.getCurrent().last_run() != null) {
        Date manualDate = CurrentDeviceGroup.getCurrent().last_run().combine();
        if (SpriteUtils.isGreaterOrEqualByTime(manualDate, p.start_time)
                && SpriteUtils.isGreaterOrEqualByTime(p.end_time(), manualDate)) {
          return false;
        }
    }
    return true;
  }

  static public List<Program> get() {
    return Cache.getPrograms();
  }

  /**
   * Searches the cached programs in order; returns null when no id matches.
   */
  static public Program get(long id) {
    for (Program program : Cache.getPrograms())
      if (program.id == id)
        return program;
    return null;
  }

  /**
   * Returns the first manual program in cache order, or null when there is none.
   */
  static public Program getManualProgram() {
    for (Program program : Cache.getPrograms()) {
      if (program.is_manual) {
        return program;
      }
    }
    return null;
  }

  /**
   * save, update and destroy hand this program and the is_reseller flag to WebAPI; outcomes arrive
   * through the Volley listeners.
   */
  public void save(boolean is_reseller, Response.Listener<Program> listener, Response.ErrorListener errorListener) {
    WebAPI.addProgram(this, is_reseller, listener, errorListener);
  }

  public void update(boolean is_reseller, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
    WebAPI.updateProgram(this, is_reseller, listener, errorListener);
  }


  public void destroy(boolean is_reseller, Response.Listener<Void> listener, Response.ErrorListener errorListener) {
    WebAPI.destroyProgram(this, is_reseller, listener, errorListener);
  }

  /**
   * The result follows the cache's zone order, not the order of the zones array, and leaves out
   * ids that are absent from the cache.
   */
  public List<Zone> getZones() {
    List<Zone> zList = new ArrayList<>();
    for (Zone z : Cache.getZones()) {
      if (SpriteUtils.longArrayContains(this.zones, z.id)) {
          zList.add(z);
      }
    }
    return zList;
  }

  /**
   * Only consecutive repeats are collapsed. Zones grouped by device list each device once, but
   * device ids 1, 2, 1 would list device 1 twice. The -1 start ensures the first zone always adds
   * its device.
   */
  public List<Integer> getDeviceIds() {
    List<Integer> ids = new ArrayList<>();
    int prevDeviceID = -1;;
    for (long _zid : zones) {
      Zone z = Zone.get(_zid);
      if (z.device_id != prevDeviceID) {
        ids.add(z.device_id);
        prevDeviceID = z.device_id;
      }
    }
    return ids;
  }

  /**
   * Builds a label for WEEKLY and INTERVAL only; the other repeat rules return an empty string.
   */
  public String getRepeatOpt(String[] weeks, Context ctx) {
    List<String> s = new ArrayList<>();
    switch (repeat_opt){
      case WEEKLY:
        for(int i = 0; i<7; i++) {
          // weeks[i] is labelled from weekly[(i+6)%7], so weeks[0] reads weekly[6] and weeks[1]
          // reads weekly[0]; weeks must have seven entries.
          int index = (i+6)%7;
          if(weekly[index]) {
            s.add(weeks[i]);
          }
        }
        return String.join(", ", s);
      case INTERVAL:
        if(interval_days == 1){
          return ctx.getString(R.string.programRepeatOptIntervalOneDay);
        } else {
          return String.format(ctx.getString(R.string.programRepeatOptIntervalDay), interval_days);
        }
      default:
        return "";
    }
  }

  /**
   * Packs schedule and rain-delay state into a WateringTask. Start and end are reduced to
   * time-of-day calendars, while startDate keeps the full start_on.
   */
  public WateringTaskManager.WateringTask getWateringTask() {
    WateringTaskManager.RepeatType repeatType;
    List<Integer> allowedMonths = new ArrayList<>();
    for (int i = 0; i<monthly.length; i++) {
      if (monthly[i]) {
        allowedMonths.add(i+1);
      }
    }
    switch (repeat_opt) {
      case WEEKLY:
        List<Integer> weekly_list = new ArrayList<>();
        for (int i=0; i<weekly.length; i++) {
          if (weekly[i]) {
            // Index i becomes day (i+2)%7, with 0 mapped to 7: index 0 gives 2, index 5 gives 7,
            // and index 6 gives 1.
            weekly_list.add(((i+2)%7 == 0)? 7 : (i+2)%7);
          }
        }
        repeatType = WateringTaskManager.RepeatType.weekly(weekly_list);
        break;
      case NONE:
        repeatType = WateringTaskManager.RepeatType.once();
        break;
      case EVENDAY:
      case ODDDAY:
        repeatType = WateringTaskManager.RepeatType.evenOrOddDay(repeat_opt == RepeatOpt.EVENDAY);
        break;
      // INTERVAL becomes an interval of interval_days.
      default:
        repeatType = WateringTaskManager.RepeatType.intervalDay(interval_days);
    }
    // The rain delay comes from the shared Info record, so tasks built from the same Info state
    // carry the same delay window.
    Info info = Info.get();
    boolean isDelay = info.is_rain_delay_exists;
    Date delayStart = info.rain_delay_start_on;
    Date delayEnd = info.rain_delay_end_on;
    WateringTaskManager.WateringTask task = new WateringTaskManager.WateringTask();
    task.id = id;
    task.startDate = start_on;
    task.startTime = DateTimeUtil.getTimeOnlyCalendar(start_time);
    task.endTime = DateTimeUtil.getTimeOnlyCalendar(end_time());
    task.repeatType = repeatType;
    task.allowedMonths = allowedMonths;
    // Manual programs become MANUAL tasks and all others become FIX.
    task.source = (is_manual) ? Schedule.ScheduleType.MANUAL : Schedule.ScheduleType.FIX;
    task.isDelay = isDelay;
    task.delayStart = delayStart;
    task.delayEnd = delayEnd;
    return task;
  }

  /**
   * Leaves out id and is_manual.
   */
  @Override
  public String toString() {
    return "Program{" +
            "name='" + name + '\'' +
            ", zones=" + Arrays.toString(zones) +
            ", enabled=" + enabled +
            ", is_backup=" + is_backup +
            ", start_on=" + start_on +
            ", end_on=" + end_on +
            ", start_time=" + start_time +
            ", durations=" + Arrays.toString(durations) +
            ", repeat_opt=" + repeat_opt +
            ", interval_days=" + interval_days +
            ", monthly=" + Arrays.toString(monthly) +
            ", weekly=" + Arrays.toString(weekly) +
            '}';
  }
}
