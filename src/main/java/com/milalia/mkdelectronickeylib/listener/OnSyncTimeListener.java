/*
 * Reports a success flag and a timestamp, matching SyncTimeResult's two fields; the error callback
 * with a code and message is optional.
 */
package com.milalia.mkdelectronickeylib.listener;

/**
 * 同步时间监听
 */
public interface OnSyncTimeListener {
    /**
     * 同步时间监听后的回调
     * @param success，是否对时成功
     * @param timeSec，时间戳
     */
    void onSyncTime(boolean success, long timeSec);

    default void onSyncTimeError(int code, String msg) {
    }
}
