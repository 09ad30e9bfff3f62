/*
 * Hears that the lock refreshed its status screen.
 */
package com.ixlatix.locksdk.listenner;

public interface RefreshStatusListener extends LockControlListener {
    void onRefreshStatusSuccess();
}
