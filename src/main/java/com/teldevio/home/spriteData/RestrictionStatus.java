/*
 * Holds one restriction's status record and converts it to and from JSON through the inherited
 * gson instance. fromJsonArray turns each element of a JSON array back into text and hands it to
 * fromJson. equals and hashCode both use id, restriction_id, restriction_type and status, so
 * records with the same four values compare equal and hash alike.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>
 * 限制条件状态数据类
 * </p>
 *
 */

public class RestrictionStatus extends DBData {
    public String restriction_type;
    public long restriction_id;
    /**
     * Defaults to SYS_MAYBE until it is set in code or overwritten by parsed JSON.
     */
    public Regulation.RegulationStatus status = Regulation.RegulationStatus.SYS_MAYBE;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static RestrictionStatus fromJson(String val) {
        return gson.fromJson(val, RestrictionStatus.class);
    }

    public static List<RestrictionStatus> fromJsonArray(JSONArray jsonArray) {
        List<RestrictionStatus> restrictions = new ArrayList<>();
        try {
            // A JSONException stops the loop, prints the stack trace and returns the records
            // parsed before the failing element, so an empty list can mean either an empty array
            // or a failure at the first element.
            for (int i = 0; i < jsonArray.length(); i++) {
                restrictions.add(fromJson(jsonArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return restrictions;
    }

    @Override
    public void validate() throws SpriteException {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RestrictionStatus that = (RestrictionStatus) o;

        if (id != that.id) {
            return false;
        }
        if (restriction_id != that.restriction_id) {
            return false;
        }
        // Null-safe comparison: two null types match, but a null type never matches a non-null
        // one.
        if (restriction_type != null ? !restriction_type.equals(that.restriction_type) : that.restriction_type != null) {
            return false;
        }
        return status == that.status;

    }

    @Override
    public int hashCode() {
        Long idLong = new Long(this.id);
        Long restriction_idLong = new Long(this.restriction_id);
        int result = idLong.hashCode();
        result = 31 * result + (restriction_type != null ? restriction_type.hashCode() : 0);
        result = 31 * result + restriction_idLong.hashCode();
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RestrictionStatus{" +
                "id=" + id +
                ", restriction_type='" + restriction_type + '\'' +
                ", restriction_id=" + restriction_id +
                ", status=" + status +
                '}';
    }
}
