/*
 * GATT UUIDs of the BLE card reader and the electronic keys: service abf0, write abf1, notify abf2
 * (the same as lock_2.ble.util.Config).
 */
package com.milalia.lock_2.lock.reader.utils;

import com.milalia.lock_2.ble.util.Config;
import com.milalia.lock_2.ble.uuid.BaseUuidConfig;

public class ReaderUuidConfig extends BaseUuidConfig {
    @Override
    public String getDefaultServiceUuid() {
        return Config.DEFAULT_SERVICE_UUID;
    }

    @Override
    public String getDefaultCharacteristicUuid() {
        return Config.WRITE_GATT_CHARACTERISTIC_UUID;
    }

    @Override
    public String getWriteGattCharacteristicUuid() {
        return Config.WRITE_GATT_CHARACTERISTIC_UUID;
    }

    @Override
    public String getReadGattCharacteristicUuid() {
        return Config.READ_GATT_CHARACTERISTIC_UUID;
    }
}
