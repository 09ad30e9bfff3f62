/*
 * Hears that the lock took the new parameters.
 */
package com.ixlatix.locksdk.listenner;

public interface LockSetParameterListener extends LockControlListener {
    void onSetParameterSuccess();
}
