/*
 * Callback receiving the raw response bytes once an NFC command finishes.
 */
package com.milalia.lock_2.listener;

public interface MkdNfcSendCommandListener {

    void onFinish(byte[] resData);
}
