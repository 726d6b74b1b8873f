package com.teldevio.home.spriteData;

/**
 * The part of the login reply that tells whether the app must be updated.
 */
public class UpdateResult extends SpriteData {
    public boolean need_update = false;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static UpdateResult fromJson(String json) {
        return gson.fromJson(json, UpdateResult.class);
    }
}
