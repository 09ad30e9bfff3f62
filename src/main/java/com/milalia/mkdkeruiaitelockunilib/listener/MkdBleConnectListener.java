/*
 * Receives BLE connection outcomes: success with the device, failure with a message, or closure.
 */
package com.milalia.mkdkeruiaitelockunilib.listener;

import com.milalia.blelibrary.bean.Device;

public interface MkdBleConnectListener{
    void connectSuccess(Device device);
    void connectFailed(String message);
    void connectClose();
}
