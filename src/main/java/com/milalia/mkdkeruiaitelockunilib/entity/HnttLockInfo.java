/*
 * Holds status fields read from an HNTT lock, and splits the packed lock state into two four-bit
 * values.
 */
package com.milalia.mkdkeruiaitelockunilib.entity;

/**
 * HNTT 锁信息
 */
public class HnttLockInfo {
    /** 	锁ID */
    private long lockId;
    /** 	锁状态 */
    private int lockState;
    /** 	锁安装状态 */
    private int installState;
    /** 	锁时间 */
    private String currentTime;

    public long getLockId() {
        return lockId;
    }

    public void setLockId(long lockId) {
        this.lockId = lockId;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public int getInstallState() {
        return installState;
    }

    public void setInstallState(int installState) {
        this.installState = installState;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * 直接获取锁门状态（锁状态高 4 位）
     **/
    public int getLatchState() {
        // Example: lockState 0x21 gives latch state 2 here and door magnet state 1 below. The
        // masks keep each result in 0 to 15.
        return (lockState >> 4) & 0x0F;
    }

    /**
     * 直接获取门磁状态（锁状态低 4 位）
     **/
    public int getDoorMagnetState() {
        return lockState & 0x0F;
    }
}
