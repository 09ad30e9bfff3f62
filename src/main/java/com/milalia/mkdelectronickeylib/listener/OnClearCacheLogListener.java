/*
 * Reports a clear-cache-log outcome; the failure callback does nothing unless overridden.
 */
package com.milalia.mkdelectronickeylib.listener;

public interface OnClearCacheLogListener {
    void onClearCacheLog(boolean success);

    default void onClearCacheLogFail(int code, String msg) {
    }
}
