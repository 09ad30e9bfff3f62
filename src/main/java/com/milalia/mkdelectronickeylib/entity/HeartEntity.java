package com.milalia.mkdelectronickeylib.entity;

/**
 * 电子钥匙心跳：钥匙电量与状态、锁芯连接状态（1 为已插入锁）、锁状态、锁序列号与 MAC、钥匙时间、加密方式。
 */
public class HeartEntity {
    private int electronicKeyBattery;
    private int electronicKeyState;
    private int lockCylinderState;
    private int lockState;
    private String lockSN;
    private String lockMac;
    private int electronicKeyTimeSec;
    private int electronicKeyEncryptMode;
    private int lockEncryptMode;
    private int reserve;

    public int getElectronicKeyBattery() {
        return electronicKeyBattery;
    }

    public void setElectronicKeyBattery(int electronicKeyBattery) {
        this.electronicKeyBattery = electronicKeyBattery;
    }

    public int getElectronicKeyState() {
        return electronicKeyState;
    }

    public void setElectronicKeyState(int electronicKeyState) {
        this.electronicKeyState = electronicKeyState;
    }

    public int getLockCylinderState() {
        return lockCylinderState;
    }

    public void setLockCylinderState(int lockCylinderState) {
        this.lockCylinderState = lockCylinderState;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public String getLockSN() {
        return lockSN;
    }

    public void setLockSN(String lockSN) {
        this.lockSN = lockSN;
    }

    public String getLockMac() {
        return lockMac;
    }

    public void setLockMac(String lockMac) {
        this.lockMac = lockMac;
    }

    public int getElectronicKeyTimeSec() {
        return electronicKeyTimeSec;
    }

    public void setElectronicKeyTimeSec(int electronicKeyTimeSec) {
        this.electronicKeyTimeSec = electronicKeyTimeSec;
    }

    public int getElectronicKeyEncryptMode() {
        return electronicKeyEncryptMode;
    }

    public void setElectronicKeyEncryptMode(int electronicKeyEncryptMode) {
        this.electronicKeyEncryptMode = electronicKeyEncryptMode;
    }

    public int getLockEncryptMode() {
        return lockEncryptMode;
    }

    public void setLockEncryptMode(int lockEncryptMode) {
        this.lockEncryptMode = lockEncryptMode;
    }

    public int getReserve() {
        return reserve;
    }

    public void setReserve(int reserve) {
        this.reserve = reserve;
    }
}
