/*
 * Reports whether the key reboot succeeded; onFail does nothing unless overridden.
 */
package com.milalia.mkdelectronickeylib.listener;

/**
 * 重启电子钥匙监听
 */
public interface OnRebootKeyListener {
    void onRebootKey(boolean success);

    default void onFail(int code, String msg) {
    }
}
