/*
 * Restriction subtype that adds one float value and serializes through the inherited gson
 * instance; validate accepts every instance, so any value, including zero or a negative number,
 * passes.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

public class RunTimeRestriction extends Restriction {
    public float value;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static RunTimeRestriction fromJson(String val) {
        return gson.fromJson(val, RunTimeRestriction.class);
    }

    @Override
    public void validate() throws SpriteException {
        // no validation
    }

    @Override
    public String toString() {
        return "RunTimeRestriction{" +
                "value=" + value +
                '}';
    }
}
