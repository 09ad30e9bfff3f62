/*
 * All four device-connection callbacks are required: success with the Device, failure, timeout and
 * disconnect.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.blelibrary.bean.Device;

public interface OnConnectDeviceListener {
    void onSuccess(Device device);

    void onConnectFail();

    void onConnectTimeout();

    void onDisconnect();
}
