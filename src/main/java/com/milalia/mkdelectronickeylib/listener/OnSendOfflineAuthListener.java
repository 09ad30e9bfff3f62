/*
 * Reports whether sending an offline authorization succeeded; onFail does nothing unless
 * overridden.
 */
package com.milalia.mkdelectronickeylib.listener;

public interface OnSendOfflineAuthListener {
    void onSendResult(boolean success);

    default void onFail(int code, String msg) {
    }
}
