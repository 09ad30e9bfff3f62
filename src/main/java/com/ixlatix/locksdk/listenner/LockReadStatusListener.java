/*
 * Hears the lock's status code.
 */
package com.ixlatix.locksdk.listenner;

public interface LockReadStatusListener extends LockControlListener {
    void onReadStatusSuccess(int status);
}
