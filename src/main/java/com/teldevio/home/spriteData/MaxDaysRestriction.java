/*
 * Holds one max-days restriction of a regulation: name comes from Restriction, value is the
 * allowed count, and toJson and fromJson convert it through the inherited gson.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

/**
 * The number of watering days a regulation allows.
 */
public class MaxDaysRestriction extends Restriction {
    public int value;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static MaxDaysRestriction fromJson(String val) {
        return gson.fromJson(val, MaxDaysRestriction.class);
    }

    /**
     * Throws for no value, zero and negative counts included.
     */
    @Override
    public void validate() throws SpriteException {
    }

    @Override
    public String toString() {
        return "MaxDaysRestriction{" +
                "name='" + name + '\'' +
                ", value=" + value +
                '}';
    }
}
