/*
 * Hears that the lock opened.
 */
package com.ixlatix.locksdk.listenner;

public interface LockOpenListener extends LockControlListener {
    void onOpenedSuccess();
}
