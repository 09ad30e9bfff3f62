/*
 * Abstract source of the default service, default characteristic, write and read characteristic
 * UUID strings, which subclasses supply.
 */
package com.milalia.lock_2.ble.uuid;

public abstract class BaseUuidConfig {

    public abstract String getDefaultServiceUuid();

    public abstract String getDefaultCharacteristicUuid();

    public abstract String getWriteGattCharacteristicUuid();

    public abstract String getReadGattCharacteristicUuid();
}
