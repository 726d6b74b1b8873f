/*
 * Immutable event posted on the EventBus to report adapter state changes and device link changes.
 */
package com.teldevio.home.utils.ble;

public class BluetoothEvent {
    /**
     * Event type codes. Adapter state events carry a null name and a null address.
     */
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int DEVICE_CONNECTED = 2;
    public static final int DEVICE_DISCONNECTED = 3;
    public static final int DEVICE_PHYSICAL_CONNECTED = 4;

    private final int eventType;
    private final String deviceName;
    private final String deviceAddress;

    public BluetoothEvent(int eventType, String deviceName, String deviceAddress) {
        this.eventType = eventType;
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
    }

    public int getEventType() {
        return eventType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }
}
