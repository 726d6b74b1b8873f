/*
 * Carries one flat set of real-time sensor values, all starting at zero, that convert to and from
 * JSON through the inherited gson instance; validate accepts any values, so no range checks apply.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

/**
 * <p>
 * 传感器实时数据类
 * </p>
 *
 */

public class SensorRealTimeData extends DBData {
    public int i = 0;
    public int i_v = 0;
    public float t = 0.0f;
    public int moisture = 0;
    public int m_u_max = 0;
    public int m_u_min = 0;
    public int m_l_max = 0;
    public int m_l_min = 0;
    public int m_u = 0;
    public int m_l = 0;

    public int b_e = 0;
    public float b_v = 0.0f;


    @Override
    public String toJson() {
        return gson.toJson(this);
    }

    public static SensorRealTimeData fromJson(String val) {
        return gson.fromJson(val, SensorRealTimeData.class);
    }

    @Override
    public void validate() throws SpriteException {
        // no validation
    }
}
