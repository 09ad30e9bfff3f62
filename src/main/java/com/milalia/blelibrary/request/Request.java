/*
 * One GATT operation on a connection: an MTU change, a notification switch on a characteristic,
 * or a characteristic write with its options. Run it with execute(connection).
 */
package com.milalia.blelibrary.request;

import com.milalia.blelibrary.WriteOptions;
import com.milalia.blelibrary.ble_interface.Connection;

import java.util.UUID;

/**
 * Which fields matter depends on type. CHANGE_MTU uses mtu; SET_NOTIFICATION uses service,
 * characteristic and enable; WRITE_CHARACTERISTIC uses service, characteristic, value and
 * writeOptions. Through the factory the unused fields are null, 0 or false.
 */
public class Request {
    private final RequestType type;
    private final UUID service;
    private final UUID characteristic;
    private final byte[] value;
    private final int mtu;
    private final boolean enable;
    private final WriteOptions writeOptions;

    public Request(RequestType type, UUID service, UUID characteristic, byte[] value, int mtu,
                   boolean enable, WriteOptions writeOptions) {
        this.type = type;
        this.service = service;
        this.characteristic = characteristic;
        // The array is stored, not copied, so changes the caller makes to it afterwards show in
        // this request.
        this.value = value;
        this.mtu = mtu;
        this.enable = enable;
        this.writeOptions = writeOptions;
    }

    /**
     * Only hands this request to the connection, whose queue runs requests in the order given.
     */
    public void execute(Connection connection) {
        connection.execute(this);
    }

    public RequestType getType() {
        return type;
    }

    public UUID getService() {
        return service;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    public byte[] getValue() {
        return value;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean isEnable() {
        return enable;
    }

    public WriteOptions getWriteOptions() {
        return writeOptions;
    }
}
