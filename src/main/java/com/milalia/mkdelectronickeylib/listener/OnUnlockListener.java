/*
 * A single callback reports both success and lockFlag for open and close; onError is optional.
 */
package com.milalia.mkdelectronickeylib.listener;

/**
 * 用于开锁与关锁监听返回
 */
public interface OnUnlockListener {
    void onUnlock(boolean success, boolean lockFlag);

    default void onError(int code, String msg) {
    }
}
