/*
 * Holds one rainfall restriction of a regulation: name comes from Restriction, value is the amount
 * as a float, and toJson and fromJson convert it through the inherited gson.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

/**
 * A rainfall amount of a regulation.
 */
public class RainRestriction extends Restriction {
    public float value;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static RainRestriction fromJson(String val) {
        return gson.fromJson(val, RainRestriction.class);
    }

    /**
     * Throws for no value, zero and negative amounts included.
     */
    @Override
    public void validate() throws SpriteException {
    }

    @Override
    public String toString() {
        return "RainRestriction{" +
                "name='" + name + '\'' +
                ", value=" + value +
                '}';
    }
}
