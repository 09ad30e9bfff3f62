/*
 * Delivers the lock state as a LockStateEntity; the error callback with a code and message is
 * optional.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.LockStateEntity;

/**
 * 读取锁状态监听
 */
public interface OnReadLockStateListener {
    void onReadLockState(LockStateEntity entity);

    default void onReadLockStateError(int code, String msg) {
    }
}
