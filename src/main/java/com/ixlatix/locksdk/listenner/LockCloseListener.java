/*
 * Hears that the lock closed.
 */
package com.ixlatix.locksdk.listenner;

public interface LockCloseListener extends LockControlListener {
    void onCloseSuccess();
}
