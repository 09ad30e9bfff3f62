/*
 * Callback reporting whether the NFC connection is up, as one boolean.
 */
package com.milalia.lock_2.listener;

public interface MkdNfcConnectStatusListener {

    void connectStatus(boolean isConnection);
}
