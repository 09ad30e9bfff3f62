/*
 * Supplies the GATT UUIDs for a second lock model through the same four BaseUuidConfig overrides,
 * so a caller picks a model by choosing which config instance to use.
 */
package com.milalia.lock_2.lock.ble.util;

import com.milalia.lock_2.ble.uuid.BaseUuidConfig;

public class BleOperatorLockUuidConfig extends BaseUuidConfig {

    /**
     * The service, write and read UUIDs share one custom 128-bit base and differ only in their
     * first group: 0001 for the service, 0002 for write, 0003 for read.
     */
    private final static String DEFAULT_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dc4179";

    /**
     * Unlike the other three, this default characteristic uses the Bluetooth base form (abf3) and
     * matches neither the read nor the write UUID.
     */
    private final static String DEFAULT_GATT_CHARACTERISTIC_UUID = "0000abf3-0000-1000-8000-00805f9b34fb";


    private final static String READ_GATT_CHARACTERISTIC_UUID = "6e400003-b5a3-f393-e0a9-e50e24dc4179";

    private final static String WRITE_GATT_CHARACTERISTIC_UUID = "6e400002-b5a3-f393-e0a9-e50e24dc4179";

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
