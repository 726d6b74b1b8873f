package com.teldevio.home.spriteData;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of an MQTT message the app publishes: {"action": ..., "params": {...}}.
 */
public class MqttData extends SpriteData {
    public String action;
    public Map<String, Object> params = new HashMap<>();

    @Override
    public String toJson() {
        return gson.toJson(this);
    }
}
