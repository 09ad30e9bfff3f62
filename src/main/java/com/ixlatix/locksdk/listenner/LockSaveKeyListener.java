/*
 * Hears that the lock saved the key.
 */
package com.ixlatix.locksdk.listenner;

public interface LockSaveKeyListener extends LockControlListener {
    void onSaveSuccess();
}
