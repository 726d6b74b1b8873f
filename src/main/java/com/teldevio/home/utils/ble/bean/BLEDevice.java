package com.teldevio.home.utils.ble.bean;

/**
 * One device seen by a BLE scan.
 */
public class BLEDevice {

    private final String deviceName;
    private final String mac;
    private final String uuid;
    private final boolean availableBleDevice;

    /**
     * Android gives a BLE peripheral no identifier other than its address, so uuid is the MAC
     * address; it is the key a later reConnect uses. availableBleDevice tells whether the device
     * advertises as connectable, which a device already linked to another phone does not.
     */
    public BLEDevice(String deviceName, String mac, String uuid, boolean availableBleDevice) {
        this.deviceName = deviceName;
        this.mac = mac;
        this.uuid = uuid;
        this.availableBleDevice = availableBleDevice;
    }

    /**
     * Null when the device advertises no name.
     */
    public String getDeviceName() {
        return deviceName;
    }

    public String getMac() {
        return mac;
    }

    public String getUUID() {
        return uuid;
    }

    public boolean isAvailableBleDevice() {
        return availableBleDevice;
    }
}
