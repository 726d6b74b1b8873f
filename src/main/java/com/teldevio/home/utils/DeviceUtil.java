package com.teldevio.home.utils;

import com.teldevio.home.spriteData.CurrentDeviceGroup;
import com.teldevio.home.spriteData.Device;

/**
 * State of the devices of the current group.
 */
public class DeviceUtil {

    /** The current group's status (see CurrentDeviceGroup.status); OFFLINE when there is no group. */
    public static Device.DeviceStatus getDeviceStatus() {
        CurrentDeviceGroup current = CurrentDeviceGroup.getCurrent();
        if (current == null) {
            return Device.DeviceStatus.OFFLINE;
        }
        return current.status();
    }
}
