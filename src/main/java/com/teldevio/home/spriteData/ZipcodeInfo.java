package com.teldevio.home.spriteData;

/**
 * A zip code with the place it belongs to, as the server stores it.
 */
public class ZipcodeInfo extends SpriteData {
    public String zipcode;
    public String country;
    public String state;
    public String city;
    public float latitude;
    public float longitude;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static ZipcodeInfo fromJson(String json) {
        return gson.fromJson(json, ZipcodeInfo.class);
    }

    /**
     * Copies the place a location lookup found.
     */
    public void setZipcodeInfo(LocationInfo locationInfo) {
        zipcode = locationInfo.zipcode;
        country = locationInfo.country;
        state = locationInfo.state;
        city = locationInfo.city;
        latitude = locationInfo.latitude;
        longitude = locationInfo.longitude;
    }

    @Override
    public String toString() {
        return "ZipcodeInfo{zipcode='" + zipcode + "', country='" + country + "', state='" + state + "', city='" + city + "'}";
    }
}
