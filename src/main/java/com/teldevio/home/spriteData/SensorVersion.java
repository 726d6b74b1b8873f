package com.teldevio.home.spriteData;

/**
 * Result of a sensor firmware check: whether an update exists, its version and where to fetch it.
 */
public class SensorVersion extends SpriteData {
    public boolean need_update = false;
    public String version = "";
    public String url = "";

    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static SensorVersion fromJson(String json) {
        return gson.fromJson(json, SensorVersion.class);
    }

    @Override
    public String toString() {
        return "SensorVersion{need_update=" + need_update + ", version='" + version + "', url='" + url + "'}";
    }
}
