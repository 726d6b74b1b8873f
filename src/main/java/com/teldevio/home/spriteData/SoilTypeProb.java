package com.teldevio.home.spriteData;

/**
 * The soil type probabilities a sensor's self-learning reports.
 */
public class SoilTypeProb extends SpriteData {

    @Override
    public String toJson() {
        return gson.toJson(this);
    }
}
