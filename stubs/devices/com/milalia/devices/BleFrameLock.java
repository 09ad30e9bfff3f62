/*
 * Stand-in for the BLE locks that speak 0x66 frames (service 6e400001, the app writes 6e400002,
 * the lock notifies 6e400003); the lock itself is a FrameLock.
 */
package com.milalia.devices;

import java.util.UUID;

public class BleFrameLock extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dc4179");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dc4179");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dc4179");

    public final FrameLock lock;

    public BleFrameLock(String address, String name, String serialNo, String password) {
        super(address, name, service(SERVICE, WRITE, NOTIFY));
        lock = new FrameLock(serialNo, password, frame -> notifyApp(SERVICE, NOTIFY, frame));
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] value) {
        lock.receive(value);
    }
}
