/*
 * Delivers the LockInfo from a serial-number read; the error callback is optional.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.LockInfo;

public interface OnReadSerialNoListener {
    void onReadLockSN(LockInfo entity);
    default void onReadLockSNError(int code, String msg) {}
}
