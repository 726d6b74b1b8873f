package com.teldevio.home.spriteData;

/**
 * A product line, as the support pages name it in their URLs.
 */
public enum ProductSerial {
    SPRITE(0),
    SPARK(1),
    WHISPERER(2),
    PIXIE(3);

    public int index;

    ProductSerial(int index) {
        this.index = index;
    }

    /**
     * An unknown or null index falls back to SPRITE.
     */
    public static ProductSerial getByIndex(Integer index) {
        for (ProductSerial serial : values()) {
            if (index != null && serial.index == index) {
                return serial;
            }
        }
        return SPRITE;
    }
}
