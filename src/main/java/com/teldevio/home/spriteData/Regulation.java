/*
 * Holds one regulation: its name, source, active date range, penalty and description text, a
 * status, five lists of typed restrictions and a list of restriction status entries. Instances are
 * built from JSON through the inherited gson and looked up in Cache. clone shares the restriction
 * lists but copies restriction_status element by element. Equality looks only at id,
 * restriction_status and status, and hashCode uses id and status.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;
import com.teldevio.home.serverAPI.Cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Regulation extends DBData{

  public enum RegulationStatus {
    SYS_YES,
    SYS_MAYBE,
    SYS_NO,
    USER_YES,
    USER_NO,
  }


  public String name;
  public String source;
  public Date start_on;
  public Date end_on;
  public String penalty;
  public String desc;
  public RegulationStatus status;

  public List<DayRestriction> day_restrictions;
  public List<TimeRestriction> time_restrictions;
  public List<RainRestriction> rain_restrictions;
  public List<MaxDaysRestriction> maxdays_restrictions;
  public List<RunTimeRestriction> runtime_restrictions;
  public List<RestrictionStatus> restriction_status;


  /**
   * Status starts as SYS_MAYBE and the lists stay null; since gson builds objects through this
   * constructor, JSON without a status keeps SYS_MAYBE.
   */
  public Regulation() {
    status = RegulationStatus.SYS_MAYBE;
  }

  public String toJson() {
    return gson.toJson(this);
  }

  static public Regulation fromJson(String json) {
    return gson.fromJson(json, Regulation.class);
  }

  /**
   * Accepts every regulation; nothing is checked.
   */
  @Override
  public void validate() throws SpriteException {}

  /**
   * The day, time, rain, maxdays and runtime lists are the same objects as in the original, so a
   * change to one of them shows in both. Only restriction_status is rebuilt from cloned elements.
   */
  public DBData clone() {
    Regulation copy = new Regulation();
    copy.id = id;
    copy.source = source;
    copy.start_on = start_on;
    copy.end_on = end_on;
    copy.penalty = penalty;
    copy.desc = desc;
    copy.status = status;
    copy.name = name;
    copy.day_restrictions = day_restrictions;
    copy.time_restrictions = time_restrictions;
    copy.rain_restrictions = rain_restrictions;
    copy.maxdays_restrictions = maxdays_restrictions;
    copy.runtime_restrictions = runtime_restrictions;
    copy.restriction_status = cloneRestrictionStatus();
    return copy;
  }

  /**
   * Requires restriction_status to be non-null; each element's clone result is cast back to
   * RestrictionStatus.
   */
  private List<RestrictionStatus> cloneRestrictionStatus() {
    List<RestrictionStatus> statusList = new ArrayList<>();
    for (RestrictionStatus s : restriction_status) {
      statusList.add((RestrictionStatus) s.clone());
    }
    return statusList;
  }

  /**
   * As in Program, a JSONException ends the loop and keeps the regulations read before it.
   */
  static public List<Regulation> fromJsonArray(JSONArray arr) {
    List<Regulation> regs = new ArrayList<Regulation>();
    try {
      for (int i = 0; i < arr.length(); ++i) {
          JSONObject obj = arr.getJSONObject(i);
          Regulation reg = Regulation.fromJson(obj.toString());
          regs.add(reg);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return regs;
  }

  static public List<Regulation> get() {
    return Cache.getRegulations();
  }

  /**
   * Searches the cached regulations in order; returns null when no id matches.
   */
  static public Regulation get(int id) {
    for (Regulation r : Cache.getRegulations()) {
      if (r.id == id)
        return r;
    }
    return null;
  }

  @Override
  public String toString() {
    return "Regulation{" +
            ", name='" + name + '\'' +
            ", source='" + source + '\'' +
            ", start_on=" + start_on +
            ", end_on=" + end_on +
            ", penalty='" + penalty + '\'' +
            ", desc='" + desc + '\'' +
            ", id=" + id +
            ", status=" + status +
            ", day_restrictions=" + day_restrictions.toString() +
            ", time_restrictions=" + time_restrictions.toString() +
            ", rain_restrictions=" + rain_restrictions.toString() +
            ", maxdays_restrictions=" + maxdays_restrictions.toString() +
            ", runtime_restrictions=" + runtime_restrictions.toString() +
            ", restriction_status=" + restriction_status.toString() +
            '}';
  }

  @Override
  public boolean equals(Object o) {
    // Self-check
    if (this == o)
      return true;
    // Null check, as well as class type
    if (o == null || getClass() != o.getClass())
      return false;

    Regulation copy = (Regulation) o;
    if (id != copy.id)
      return false;

    // Only the first restriction_status.size() entries of the other list are compared, so a longer
    // list on the other side can still be equal. When this list is null, the lists are not
    // compared at all.
    if(restriction_status != null) {
      if (copy.restriction_status == null || copy.restriction_status.size() < restriction_status.size())
        return false;
      for (int i = 0; i < restriction_status.size(); i++) {
        if (!restriction_status.get(i).equals(copy.restriction_status.get(i)))
          return false;
      }
    }
    if (status != copy.status)
      return false;
    return true;
  }

  @Override
  public int hashCode() { // Use modified Josh Bloch tactics
    // With h as the id hash, the result is 31*(31*h + h) + h = 993*h, then 31*993*h plus the
    // status hash. Leaving out restriction_status still gives equal objects equal hashes, because
    // equals also requires equal id and status.
    Long idObj = new Long(id);
    int temp;
    temp = idObj.hashCode();
    int result = temp;
    result = 31 * result + temp;
    temp = idObj.hashCode();
    result = 31 * result + temp;
    result = 31 * result + (status != null ? status.hashCode() : 0);
    return result;
  }
}
