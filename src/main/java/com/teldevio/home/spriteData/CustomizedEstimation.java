package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

/**
 * The server's watering model of a zone for its recipe ("model" of the zone model reply).
 */
public class CustomizedEstimation extends DBData {

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static CustomizedEstimation fromJson(String json) {
        return gson.fromJson(json, CustomizedEstimation.class);
    }

    @Override
    public void validate() throws SpriteException {
    }
}
