/*
 * Callback that receives raw byte payloads arriving from a BLE device.
 */
package com.milalia.lock_2.ble.listener;

public interface MkdBleDataReceiveListener {

    void onReceive(byte[] data);
}
