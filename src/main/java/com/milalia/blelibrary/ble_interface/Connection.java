/*
 * One GATT link to a device. Requests run one after another in the order they are given.
 */
package com.milalia.blelibrary.ble_interface;

import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.request.Request;

import java.util.UUID;

public interface Connection {
    Device getDevice();

    void execute(Request request);

    boolean isNotificationEnabled(UUID service, UUID characteristic);

    void disconnect();

    void release();
}
