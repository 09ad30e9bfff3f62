/*
 * Receives notice when the device connects and when it disconnects.
 */
package com.valnovex.mkdblenfclocklib.callback;

public interface DeviceConnectListener {
    void onDeviceConnect();

    void onDeviceDisconnect();
}
