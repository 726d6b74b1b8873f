/*
 * BLE constants: pairs of service and characteristic UUIDs, a mode that tells data characteristics
 * from file characteristics, and the fixed list of characteristics the app uses.
 */
package com.teldevio.home.utils.ble;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BluetoothConst {

    /**
     * Service and characteristic UUIDs used together; the empty constructor leaves both null.
     */
    public static class BGCharacteristicContext {
        public UUID serviceUUID;
        public UUID characteristicUUID;

        public BGCharacteristicContext(UUID serviceUUID, UUID characteristicUUID) {
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
        }

        public BGCharacteristicContext() {}
    }

    public enum BGCharacteristicMode {
        DATA_CHARACTERISTIC,
        FILE_CHARACTERISTIC
    }

    /**
     * Same pairing as BGCharacteristicContext, but with the UUIDs held as strings and tagged with
     * a mode.
     */
    public static class UUIDInfo {
        public final BGCharacteristicMode mode;
        public final String serviceUUID;
        public final String characteristicUUID;

        public UUIDInfo(BGCharacteristicMode mode, String serviceUUID, String characteristicUUID) {
            this.mode = mode;
            this.serviceUUID = serviceUUID;
            this.characteristicUUID = characteristicUUID;
        }
    }

    /**
     * One data-characteristic entry. Arrays.asList gives a fixed-size list, so add and remove
     * throw.
     */
    public static final List<UUIDInfo> CHARACTERISTIC_UUIDS = Arrays.asList(
            new  UUIDInfo(BGCharacteristicMode.DATA_CHARACTERISTIC,
                    "000000FF",
                    "0000FF01"
            )
    );
}
