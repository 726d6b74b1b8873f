package com.teldevio.home.spriteData;

/**
 * A device's service subscription: the next charge and the end of the paid service. Both stay
 * null until the server sends them.
 */
public class DeviceSub extends SpriteData {
    public DateTime next_charge;
    public DateTime service_end;

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static DeviceSub fromJson(String json) {
        return gson.fromJson(json, DeviceSub.class);
    }

    @Override
    public String toString() {
        return "DeviceSub{next_charge=" + next_charge + ", service_end=" + service_end + '}';
    }
}
