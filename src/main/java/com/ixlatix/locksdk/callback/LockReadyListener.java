/*
 * Listener type that adds an onReady callback to LockControlListener.
 */
package com.ixlatix.locksdk.callback;

import com.ixlatix.locksdk.listenner.LockControlListener;

public interface LockReadyListener extends LockControlListener{
    void onReady();
}
