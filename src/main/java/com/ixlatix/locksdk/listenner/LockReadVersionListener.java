/*
 * Hears the lock's firmware version.
 */
package com.ixlatix.locksdk.listenner;

public interface LockReadVersionListener extends LockControlListener {
    void onReadVersionSuccess(String version);
}
