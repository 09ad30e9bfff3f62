/*
 * Pairs a time-sync success flag with a timestamp; ElectronicKeyProtocol.dealSyncTime returns one,
 * and OnSyncTimeListener takes the same two values.
 */
package com.milalia.mkdelectronickeylib.entity;

public class SyncTimeResult {
    private boolean isSuccess; // 是否对时成功
    private long timeSec; // 时间戳

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    public long getTimeSec() {
        return timeSec;
    }

    public void setTimeSec(long timeSec) {
        this.timeSec = timeSec;
    }
}
