/*
 * Kinds of product, each with a fixed index and the R.array.productList resource, plus the network
 * name expected when setting it up.
 */
package com.teldevio.home.spriteData;

import com.teldevio.home.R;

public enum ProductType {
    /**
     * index equals declaration position, starting at 0.
     */
    CONTROLLER(0),
    SENSOR(1),
    VALVE(2),
    HUB(3),
    PUMP(4),
    SHOP(5),
    ZIGBEEVALVE(6),
    ZIGBEESENSOR(7),
    BLUETOOTHVALVE(8);

    public int index;
    public int res = R.array.productList;

    ProductType(int index) {
        this.index = index;
    }

    public String getCorrectWifi() {
        // Only CONTROLLER and VALVE have their own names. Every other type, HUB and SENSOR
        // included, gets Teldevio_PLS.
        return this == CONTROLLER ? "Teldevio_IRC" : this == VALVE ? "Teldevio_HFT" : "Teldevio_PLS";
    }

    public String getCorrectWifiTemp() {
        // Same mapping as getCorrectWifi, with an _XXX suffix.
        return this == CONTROLLER ? "Teldevio_IRC_XXX" : this == VALVE ? "Teldevio_HFT_XXX" : "Teldevio_PLS_XXX";
    }

    public static ProductType getByIndex(int index) {
        for (ProductType product: values()) {
            if (product.index == index) {
                return product;
            }
        }
        // Unknown indexes, e.g. 42, fall back to CONTROLLER.
        return CONTROLLER;
    }
}
