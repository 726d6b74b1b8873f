/*
 * Postal address plus coordinates, serialized with gson. A new instance is blank, while
 * setDefaultValue blanks it again but picks a country code from the build flavor.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.utils.FlavorUtils;

public class LocationInfo extends SpriteData {

    /**
     * Coordinates are floats and start at 0.
     */
    public float                    latitude;
    public float                    longitude;
    public String                   zipcode;
    public String                   country;
    public String                   state;
    public String                   city;
    public String                   route;
    public String                   number;

    /**
     * Strings start as "" rather than null.
     */
    public LocationInfo() {
        latitude = 0;
        longitude = 0;
        zipcode = "";
        country = "";
        state = "";
        city ="";
        route = "";
        number ="";
    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static LocationInfo fromJson(String jsonString) {
        return gson.fromJson(jsonString, LocationInfo.class);
    }

    public void setDefaultValue(){
        latitude = 0;
        longitude = 0;
        zipcode = "";
        // The only field that differs from the constructor: "CN" for the China flavor, otherwise
        // "US".
        country = FlavorUtils.isChina() ? "CN" : "US";
        state = "";
        city ="";
        route = "";
        number ="";
    }

    @Override
    public String toString() {
        return "LocationInfo{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                ", zipcode='" + zipcode + '\'' +
                ", country='" + country + '\'' +
                ", state='" + state + '\'' +
                ", city='" + city + '\'' +
                ", route='" + route + '\'' +
                ", number='" + number + '\'' +
                '}';
    }


}
