/*
 * Maps the user's unit setting to the label shown beside a measured value. User.Unit.US selects
 * the imperial label and any other value selects the metric one, except in getSpeed, which has a
 * third label for CA. Each method that takes a unit calls equals on it, so a null unit throws
 * NullPointerException. The methods without parameters return fixed labels whatever the setting.
 */
package com.teldevio.home.utils;

import com.teldevio.home.spriteData.User;

public class UnitManager {

    public static String getTemperature(User.Unit unit) {
        String unit_format = "";
        if (unit.equals(User.Unit.US)) {
            unit_format = "°F";
        } else {
            unit_format = "°C";
        }
        return unit_format;
    }

    public static String getDepth(User.Unit unit) {
        String unit_format = "";
        if (unit.equals(User.Unit.US)) {
            unit_format = "inch";
        } else {
            unit_format = "mm";
        }
        return unit_format;
    }

    /**
     * Small amounts for schedules, in ounces or millilitres, distinct from getVolume, which uses
     * hundred cubic feet or cubic meters.
     */
    public static String getVolumeForSchedule(User.Unit unit) {
        String unit_format = "";
        if (unit.equals(User.Unit.US)) {
            unit_format = "oz";
        } else {
            unit_format = "ml";
        }
        return unit_format;
    }

    public static String getVolume(User.Unit unit) {
        String unit_format = "";
        if (unit.equals(User.Unit.US)) {
            unit_format = "CCF"; //hundred cubic feet
        } else {
            unit_format = "cbm"; //cubic meter
        }
        return unit_format;
    }

    public static String getArea(User.Unit unit) {
        String unit_format = "";
        if (unit.equals(User.Unit.US)) {
            unit_format = "ft²";
        } else {
            unit_format = "m²";
        }
        return unit_format;
    }

    public static String getFlowRate(User.Unit unit) {
        String unit_format = "";
        if (unit.equals(User.Unit.US)) {
            unit_format = "inches/hour";
        } else {
            unit_format = "millimeters/hour";
        }
        return unit_format;
    }

    /**
     * A three-way choice: US gives mph, CA gives kmph, and any other unit falls through to meters
     * per second.
     */
    public static String getSpeed(User.Unit unit) {
        String unit_format = "";
        if (unit.equals(User.Unit.US)) {
            unit_format = "mph"; //mile per hour
        } else if(unit.equals(User.Unit.CA)){
            unit_format = "kmph"; //KM per hour
        }else {
            unit_format = "mps"; //meter per second
        }
        return unit_format;
    }
    /**
     * Fixed labels, used whatever the unit setting.
     */
    public static String getIllumination() {
        return "K lux";
    }

    public static String getPercentage(){
        return "%";
    }

    public static String getCurrent(){
        return "mA";
    }

    public static String getVoltage(){
        return "V";
    }

}
