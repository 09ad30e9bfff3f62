/*
 * Only onHeartBeat must be implemented; failure with a code and message, and timeout, are separate
 * callbacks that do nothing by default.
 */
package com.milalia.mkdelectronickeylib.listener;

import com.milalia.mkdelectronickeylib.entity.HeartEntity;

/**
 * 心跳监听接口
 */
public interface OnHeartBeatListener {
    /**
     * 心跳监听结束后回调
     */
    void onHeartBeat(HeartEntity heartEntity);

    default void onHeartBeatFail(int code, String msg) {

    }

    default void onHeartBeatTimeout() {

    }
}
