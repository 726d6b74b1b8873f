/*
 * Holds one time-of-day restriction of a regulation as start and end Dates, with name from
 * Restriction; toJson and fromJson convert it through the inherited gson.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

import java.util.Date;

/**
 * A time-of-day window of a regulation.
 */
public class TimeRestriction extends Restriction {
    public Date start_time;
    public Date end_time;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static TimeRestriction fromJson(String val) {
        return gson.fromJson(val, TimeRestriction.class);
    }

    /**
     * Throws for no field values, including null times or an end before the start.
     */
    @Override
    public void validate() throws SpriteException {
    }

    @Override
    public String toString() {
        // The times print through Date.toString, so a null time shows as "null".
        return "TimeRestriction{" +
                "name='" + name + '\'' +
                ", start_time=" + start_time +
                ", end_time=" + end_time +
                '}';
    }
}
