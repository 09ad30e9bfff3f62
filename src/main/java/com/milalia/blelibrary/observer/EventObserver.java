/*
 * Receives the library's BLE events. Every method has an empty default, so an observer overrides
 * only what it needs. An event reaches each registered observer's public methods whose @Tag (or,
 * without one, whose name) is the event's name and whose parameters match; the thread follows
 * @RunOn, else the builder's default thread mode.
 */
package com.milalia.blelibrary.observer;

import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.request.Request;

import java.util.UUID;

public interface EventObserver {
    default void onConnectionStateChanged(Device device) {
    }

    default void onConnectFailed(Device device, int failType) {
    }

    default void onConnectTimeout(Device device, int type) {
    }

    default void onConnectionError(Device device, int status) {
    }

    default void onMtuChanged(Request request, int mtu) {
    }

    default void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
    }

    default void onCharacteristicWrite(Request request, byte[] value) {
    }

    default void onNotificationChanged(Request request, boolean isEnabled) {
    }
}
