/*
 * Supplies the GATT service and characteristic UUIDs for one lock model by overriding the four
 * BaseUuidConfig getters with fixed strings.
 */
package com.milalia.lock_2.lock.ble.util;

import com.milalia.lock_2.ble.uuid.BaseUuidConfig;

public class BleAXLockUuidConfig extends BaseUuidConfig {

    /**
     * All four UUIDs use the Bluetooth base form 0000xxxx-0000-1000-8000-00805f9b34fb, so only the
     * 16-bit part differs (fff0, fff6, fff7).
     */
    private final static String DEFAULT_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";

    /**
     * The default and write characteristics are the same fff6, while reads use fff7.
     */
    private final static String DEFAULT_GATT_CHARACTERISTIC_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";


    private final static String READ_GATT_CHARACTERISTIC_UUID = "0000fff7-0000-1000-8000-00805f9b34fb";

    private final static String WRITE_GATT_CHARACTERISTIC_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";

    @Override
    public String getDefaultServiceUuid() {
        return DEFAULT_SERVICE_UUID;
    }

    @Override
    public String getDefaultCharacteristicUuid() {
        return DEFAULT_GATT_CHARACTERISTIC_UUID;
    }

    @Override
    public String getReadGattCharacteristicUuid() {
        return READ_GATT_CHARACTERISTIC_UUID;
    }

    @Override
    public String getWriteGattCharacteristicUuid() {
        return WRITE_GATT_CHARACTERISTIC_UUID;
    }
}
