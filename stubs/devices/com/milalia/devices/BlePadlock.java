/*
 * Stand-in for the BLE padlock: service 0000ccd0, the app writes ccd2 and the lock notifies ccd1;
 * the lock itself is a Padlock.
 */
package com.milalia.devices;

import java.util.UUID;

public class BlePadlock extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("0000ccd0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ccd2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ccd1-0000-1000-8000-00805f9b34fb");

    public final Padlock lock;

    public BlePadlock(String address, String name, String keyHex, String passwordHex) {
        super(address, name, service(SERVICE, WRITE, NOTIFY));
        lock = new Padlock(address, keyHex, passwordHex, frame -> notifyApp(SERVICE, NOTIFY, frame));
    }

    /** Part of a frame only, as a reply cut short leaves it. */
    public void notifyPart(byte[] part) {
        notifyApp(SERVICE, NOTIFY, part);
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] value) {
        lock.receive(value);
    }
}
