/*
 * Delivers the lock firmware version as a LockFirmwareVersionInfo; the error callback with a code
 * and message is optional.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.LockFirmwareVersionInfo;

public interface OnReadLockFirmwareVersionListener {
    void onReadLockFirmwareVersion(LockFirmwareVersionInfo info);

    default void onReadLockFirmwareVersionError(int code, String msg) {
    }
}
