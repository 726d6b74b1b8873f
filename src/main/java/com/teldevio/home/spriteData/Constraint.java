/*
 * Describes a watering constraint: the zones it covers, an active date span, a repeat rule, a
 * time-of-day range, and month and weekday flags. validate runs the per-object checks first and
 * then compares the name against every cached constraint, throwing a DataException for the first
 * problem found. The static get methods and getZones read from Cache, while save, update and
 * destroy hand the object to WebAPI and report through Volley listeners.
 */
package com.teldevio.home.spriteData;

import android.text.TextUtils;

import com.android.volley.Response;
import com.teldevio.home.exception.DataException;
import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.Cache;
import com.teldevio.home.serverAPI.WebAPI;
import com.teldevio.home.utils.SpriteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Constraint extends DBData implements Serializable {
    public enum RepeatOpt { NONE, WEEKLY, INTERVAL, EVENDAY, ODDDAY }
    public enum TimeConditionRange {SPECIFIC, ALLDAY, DAYTIME, NIGHTTIME}

    public String name = "";
    public long[] zones = {};
    public boolean enabled = true;
    public Date start_on = new Date();
    public Date end_on = new Date();
    public RepeatOpt repeat_opt = RepeatOpt.WEEKLY;
    public int interval_days = 0;
    public TimeConditionRange range_opt = TimeConditionRange.SPECIFIC;
    public Date start_time = new Date();
    public Date end_time = new Date();
    /**
     * Twelve flags, one per month; weekly below has seven, one per weekday. All start true.
     */
    public boolean[] monthly = {true, true, true, true, true, true, true, true, true, true, true, true};
    public boolean[] weekly = {true, true, true, true, true, true, true};

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static Constraint fromJson(String json) {
        return gson.fromJson(json, Constraint.class);
    }

    /**
     * On a JSONException the stack trace is printed and the constraints parsed before the failing
     * element are returned.
     */
    public static List<Constraint> fromJsonArray(JSONArray jsonArray) {
        List<Constraint> allConstraint = new ArrayList<>();
        try {
            for (int i=0; i < jsonArray.length(); i++) {
                allConstraint.add(fromJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return allConstraint;
    }

    @Override
    public void validate() throws SpriteException {
        local_validate();
        global_validate();
    }

    /**
     * Error codes 31, 32, 34 and 35 identify the failed rule; checks run in this order and stop at
     * the first failure.
     */
    private void local_validate() throws DataException {
        if (TextUtils.isEmpty(name))
            throw new DataException(DataException.DataError.InvalidPropertyError, 31, "Name cannot be empty");

        if (zones.length == 0)
            throw new DataException(DataException.DataError.InvalidPropertyError, 32, "No zone is selected");

        if (SpriteUtils.isAfterByDate(start_on, end_on))
            throw new DataException(DataException.DataError.InvalidPropertyError, 34, "End on is earlier than start on");

        // The time-of-day order is checked only for the SPECIFIC range; for ALLDAY, DAYTIME and
        // NIGHTTIME, start_time and end_time are not compared.
        if ((range_opt == TimeConditionRange.SPECIFIC) && SpriteUtils.isAfterByTime(start_time, end_time))
            throw new DataException(DataException.DataError.InvalidPropertyError, 35, "End time is earlier than start time");
    }

    /**
     * Runs after local_validate, so an empty name fails there with code 31 before this loop.
     * Matching is exact and case-sensitive, and the cached entry with this object's own id is
     * skipped, so updating a constraint under its unchanged name passes while a different
     * constraint with the same name fails.
     */
    private void global_validate() throws DataException {
        List<Constraint> allConstraints = Constraint.get();
        for (Constraint c:allConstraints) {
            if ((id != c.id) && c.name.equals(name))
                throw new DataException(DataException.DataError.InvalidCollectionPropertyError, 31, "Constraint name \""+c.name+"\" is already in use");
        }
    }

    public static List<Constraint> get() {
        return Cache.getConstraints();
    }

    /**
     * Linear search over the cached list; returns null when no cached constraint has this id.
     */
    public static Constraint get(int id) {
        List<Constraint> allConstraints = get();
        for (Constraint c:allConstraints) {
            if (c.id == id)
                return c;
        }
        return null;
    }

    /**
     * Creating goes through addConstraint and answers with a Constraint, while update and destroy
     * answer with Void.
     */
    public void save(Response.Listener<Constraint> listener, Response.ErrorListener errorListener) {
        WebAPI.addConstraint(this, listener, errorListener);
    }

    public void update(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        WebAPI.updateConstraint(this, listener, errorListener);
    }

    public void destroy(Response.Listener<Void> listener, Response.ErrorListener errorListener) {
        WebAPI.destroyConstraint(this, listener, errorListener);
    }

    public List<Zone> getZones() {
        // Keeps the order of Cache.getZones and drops any id in zones that has no cached zone, so
        // the result can be shorter than zones.
        List<Zone> linkedZones = new ArrayList<>();
        List<Zone> allZones = Cache.getZones();
        for (Zone zone:allZones) {
            if (SpriteUtils.longArrayContains(zones, zone.id))
                linkedZones.add(zone);
        }
        return linkedZones;
    }

    @Override
    public String toString() {
        return "Constraint{" +
                "name='" + name + '\'' +
                ", zones=" + Arrays.toString(zones) +
                ", enabled=" + enabled +
                ", start_on=" + start_on +
                ", end_on=" + end_on +
                ", repeat_opt=" + repeat_opt +
                ", interval_days=" + interval_days +
                ", range_opt=" + range_opt +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                ", monthly=" + Arrays.toString(monthly) +
                ", weekly=" + Arrays.toString(weekly) +
                '}';
    }
}
