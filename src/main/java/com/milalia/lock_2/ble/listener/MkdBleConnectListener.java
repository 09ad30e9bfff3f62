/*
 * Callbacks reporting how a BLE connection attempt ended and when the connection later closes.
 */
package com.milalia.lock_2.ble.listener;

import com.milalia.blelibrary.bean.Device;

public interface MkdBleConnectListener {

    void connectSuccess(Device device);

    void connectFailed(String error);

    void connectClose();
}
