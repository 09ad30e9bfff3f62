/*
 * Hears the lock's motor parameters.
 */
package com.ixlatix.locksdk.listenner;

import com.ixlatix.locksdk.command.LockParameter;

public interface LockReadParameterListener extends LockControlListener {
    void onReadParameterSuccess(LockParameter parameter);
}
