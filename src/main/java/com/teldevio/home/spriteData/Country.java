/*
 * Turns the server's country JSON into Country objects, one at a time or from a whole JSONArray,
 * and load passes the success and failure listeners to WebAPI.getCountries unchanged.
 */
package com.teldevio.home.spriteData;

import com.android.volley.Response;
import com.teldevio.home.serverAPI.WebAPI;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A country the server knows, by ISO code and display name.
 */
public class Country extends SpriteData {
    public String code;
    public String name;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static Country fromJson(String json) {
        return gson.fromJson(json, Country.class);
    }

    /**
     * Stops at the first JSONException and returns the entries parsed before it.
     */
    public static List<Country> fromJsonArray(JSONArray objects) {
        List<Country> countries = new ArrayList<>();
        try {
            for (int i = 0; i < objects.length(); i++) {
                // Each element is turned back into text so the single-object fromJson parses it
                // through the inherited gson.
                countries.add(Country.fromJson(objects.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            // An empty array gives an empty list, and a bad element gives a shorter list rather
            // than null.
            e.printStackTrace();
        }
        return countries;
    }

    public static void load(Response.Listener<List<Country>> success, Response.ErrorListener failure) {
        WebAPI.getCountries(success, failure);
    }

    @Override
    public String toString() {
        return "Country{code='" + code + "', name='" + name + "'}";
    }
}
