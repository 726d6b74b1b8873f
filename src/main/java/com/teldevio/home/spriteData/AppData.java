/*
 * Keeps process-wide, in-memory water-now state in static maps: a pending duration per zone, an
 * in-transition flag per zone, and a signal strength per device. Getters fall back when no entry
 * exists, to -1 for durations and signal strength and to false for the flag. When the current
 * device group is a pump, durations below 1 are snapped to the nearest entry of
 * waterNowSecondsOptions before they are stored.
 */
package com.teldevio.home.spriteData;

import java.util.HashMap;
import java.util.Map;

public class AppData {
    private static Map<Long, Double> NextWaterNowDurations = new HashMap<>();
    private static Map<Long, Boolean> WaterNowStatusInTransition = new HashMap<>();
    private static Map<Long, Integer> CurrentGroupMasterDeviceRssi = new HashMap<>();

    /**
     * Entries are fractions of a minute; by their comments 0.5 is 30 seconds and 1 is a full
     * minute.
     */
    public static double waterNowSecondsOptions[] = {
        0,
        0.17, // 10 seconds
        0.25, // 15 seconds
        0.33, // 20 seconds
        0.42, // 25 seconds
        0.5, // 30 seconds
        0.58, // 35 seconds
        0.67, // 40 seconds
        0.75, // 45 seconds
        0.83, // 50 seconds
        0.92, // 55 seconds
        1
    };

    public static double getNextWaterNowDuration(long zoneId) {
        Double next = NextWaterNowDurations.get(zoneId);
        if (next == null)
            return -1;

        return next;
    }

    public static void setNextWaterNowDuration(long zoneId, double duration) {
        // Only durations below 1 are snapped; 1 and above are stored unchanged even for pumps, and
        // when no group is current nothing is adjusted.
        if (CurrentDeviceGroup.getCurrent() != null && CurrentDeviceGroup.getCurrent().device_type == DeviceGroup.GroupSerial.PUMP) {
            if (duration < 1) // For pump zone, we limit the supported duration
                duration = findApproximation(duration);
        }

        NextWaterNowDurations.put(zoneId, duration);
    }

    public static void clearNextWaterNowDuration(long zoneId) {
        if (getNextWaterNowDuration(zoneId) != -1)
            NextWaterNowDurations.remove(zoneId);
    }

    public static boolean getWaterNowStatusInTransition(long zoneId) {
        if (WaterNowStatusInTransition.get(zoneId) == null)
            return false;
        return WaterNowStatusInTransition.get(zoneId);
    }

    public static void setWaterNowStatusInTransition(long zoneId, boolean inTransition) {
        WaterNowStatusInTransition.put(zoneId, inTransition);
    }

    public static void resetNextWaterNowDuration() {
        NextWaterNowDurations.clear();
    }

    public static int getCurrentGroupMasterDeviceRssi(long deviceId) {
        Integer rssi = CurrentGroupMasterDeviceRssi.get(deviceId);
        if (rssi == null)
            return -1;
        return rssi;
    }

    public static void setCurrentGroupMasterDeviceRssi(long deviceId, int rssi) {
        CurrentGroupMasterDeviceRssi.put(deviceId, rssi);
    }

    public static double findApproximation(double duration) {
        double matchedValue = 0;
        // A diff of -1 marks that no candidate is chosen yet, so the first option is always taken
        // and a later one replaces it only when strictly closer. Example: 0.3 is 0.05 from 0.25
        // and 0.03 from 0.33, giving 0.33; a negative input gives 0.
        double diff = -1;
        for (int i=0; i<waterNowSecondsOptions.length; i++) {
            double apprDiff = Math.abs(waterNowSecondsOptions[i] - duration);
            if ((diff < 0) || (diff > apprDiff)) {
                matchedValue = waterNowSecondsOptions[i];
                diff = apprDiff;
            }
        }

        return matchedValue;
    }
}
