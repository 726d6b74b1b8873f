/*
 * Snapshot of account summary values from the server: water and money saved, the server's current
 * time, a count of new notifications, a validity end and any rain delay. It is parsed by fromJson,
 * and get reads it back from Cache.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.exception.DataException;
import com.teldevio.home.serverAPI.Cache;

import java.util.Date;

public class Info extends DBData {

    public float            saved_volume_last_month     = 0;
    public float            saved_volume_life_time      = 0;
    public float     		saved_volume_all_devices     = 0;

    public float            saved_money_last_month      = 0;
    public float            saved_money_life_time       = 0;

    public DateTime         now;
    public int              new_notification_num        = 0;
    public DateTime         valid_to;

    /**
     * Rain delay fields; rain_delay_cid stays -1 and the two dates default to construction time
     * when no delay is sent.
     */
    public boolean          is_rain_delay_exists        = false;
    public int              rain_delay_cid              = -1;
    public Date             rain_delay_start_on         = new Date();
    public Date             rain_delay_end_on           = new Date();

    public Info() {

    }

    public String toJson() {
        return gson.toJson(this);
    }

    public static Info fromJson(String jsonString) {
        Info retVal = gson.fromJson(jsonString, Info.class);

        return retVal;
    }

    public static Info get() {
        // Returns the instance held in Cache, not a fresh fetch.
        return Cache.getInfo();
    }

    /**
     * Nothing to check; validate never throws.
     */
    public void validate() throws DataException {

    }

    @Override
    public String toString() {
        return "Info{" +
                "now=" + now +
                ", valid_to=" + valid_to +
                ", saved_volume_last_month=" + saved_volume_last_month +
                ", saved_volume_life_time=" + saved_volume_life_time + ", " +
                "saved_volume_all_devices=" + saved_volume_all_devices + ", " +
                "saved_money_last_month=" + saved_money_last_month +
                ", saved_money_life_time=" + saved_money_life_time +
                ", new_notification_num=" + new_notification_num +
                ", is_rain_delay_exists=" + is_rain_delay_exists +
                ", rain_delay_cid=" + rain_delay_cid +
                ", rain_delay_start_on=" + rain_delay_start_on +
                ", rain_delay_end_on=" + rain_delay_end_on +
                '}';
    }




}
