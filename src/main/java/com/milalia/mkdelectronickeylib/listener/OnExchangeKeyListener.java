/*
 * Delivers the random key bytes from a key exchange; onFail does nothing unless overridden.
 */
package com.milalia.mkdelectronickeylib.listener;

public interface OnExchangeKeyListener {
    void onExchangeKey(byte[] randomKey);

    default void onFail(int code, String msg) {

    }
}
