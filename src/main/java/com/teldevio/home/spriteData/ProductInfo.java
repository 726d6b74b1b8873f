/*
 * Unchangeable entry describing an installable product: its name, an int image id, a connection
 * family and an install connect type. These are set once by the constructor and read through
 * getters.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.utils.InstallControllerData;

public class ProductInfo {

    /**
     * Separate from Notification.DeviceType despite the shared name.
     */
    public enum DeviceType
    {
        network, bluetooth, zigbee;
    }

    private String                      name;
    private int                         image;
    private DeviceType                  type;
    private InstallControllerData.InstallationConnectType     connect;

    public ProductInfo(String name, int image, DeviceType type, InstallControllerData.InstallationConnectType connect) {
        this.name = name;
        this.image = image;
        this.type = type;
        this.connect = connect;
    }

    public String getName() {
        return name;
    }

    public int getImageId() {
        return image;
    }

    public DeviceType getType() {
        return type;
    }

    public InstallControllerData.InstallationConnectType getConnectType() { return connect; }
}
