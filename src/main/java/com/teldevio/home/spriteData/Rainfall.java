package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.serverAPI.WebAPI;

/**
 * Rain the user measured: date is the day offset (-1 yesterday, 0 today), precip the amount.
 * toString is the body WebAPI posts.
 */
public class Rainfall extends SpriteData {
    public int date;
    public float precip;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public void save(Response.Listener<Void> success, Response.ErrorListener failure) {
        WebAPI.addRainfallConstraint(this, success, failure);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
