/*
 * Hears that the lock took the new key.
 */
package com.ixlatix.locksdk.listenner;

public interface LockSetNewKeyListener extends LockControlListener {
    void onSetNewKeySuccess();
}
