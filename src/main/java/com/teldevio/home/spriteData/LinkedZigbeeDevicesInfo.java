/*
 * Builds display rows of name, model and status text for the device and sensor ids attached to a
 * hub, by looking each id up in Cache.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.serverAPI.Cache;

import java.util.ArrayList;
import java.util.List;

public class LinkedZigbeeDevicesInfo {

    public String                   name = "";
    public String                   model = "";
    public String                   status = "";

    public LinkedZigbeeDevicesInfo() {
    }

    public static List<LinkedZigbeeDevicesInfo> getCurrentHubLinkedDevices(int[] devices) {

        List<LinkedZigbeeDevicesInfo> returnValue = new ArrayList<>();
        // For each id, every device group is searched. A device found in several groups yields
        // several rows and an id with no match yields none, so the result can be shorter or longer
        // than the input.
        for (int deviceId : devices) {
            List<DeviceGroup> allDeviceGroups = Cache.getDeviceGroups();
            for (DeviceGroup group : allDeviceGroups) {
                List<DeviceInfo> allDevicesInGroup = group.devices;
                for (DeviceInfo deviceInfo : allDevicesInGroup) {
                    if (deviceInfo.id == deviceId) {
                        LinkedZigbeeDevicesInfo device = new LinkedZigbeeDevicesInfo();
                        device.name = deviceInfo.name;
                        device.model = deviceInfo.model;
                        // status is stored as its toString text.
                        device.status = deviceInfo.status.toString();
                        returnValue.add(device);
                    }
                }
            }
        }

        return returnValue;
    }

    public static List<LinkedZigbeeDevicesInfo> getCurrentHubLinkedSensors(int[] sensors) {
        List<LinkedZigbeeDevicesInfo> returnValue = new ArrayList<>();
        // Same as above, against the flat cached sensor list; rows follow the order of the input
        // ids.
        for (int sensorId : sensors) {
            List<Sensor> allSensorsInGroup = Cache.getAllSensors();
            for (Sensor sensor : allSensorsInGroup) {
                if (sensor.id == sensorId) {
                    LinkedZigbeeDevicesInfo device = new LinkedZigbeeDevicesInfo();
                    device.name = sensor.name;
                    device.model = sensor.model;
                    device.status = sensor.status.toString();
                    returnValue.add(device);
                }
            }
        }

        return returnValue;
    }
}
