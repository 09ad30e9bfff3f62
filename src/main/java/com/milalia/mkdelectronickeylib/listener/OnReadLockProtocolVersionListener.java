/*
 * Delivers the lock protocol version as a LockProtocolVersionInfo; the error callback with a code
 * and message is optional.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.LockProtocolVersionInfo;

public interface OnReadLockProtocolVersionListener {
    void onReadLockProtocolVersion(LockProtocolVersionInfo info);

    default void onReadLockProtocolVersionError(int code, String msg) {
    }
}
