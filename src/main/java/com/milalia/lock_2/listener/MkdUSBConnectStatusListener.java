/*
 * Callback reporting the USB connection state as a single boolean flag.
 */
package com.milalia.lock_2.listener;

public interface MkdUSBConnectStatusListener {

    void connectStatus(boolean isConnection);
}
