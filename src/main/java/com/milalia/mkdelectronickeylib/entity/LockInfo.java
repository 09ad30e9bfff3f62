package com.milalia.mkdelectronickeylib.entity;

/**
 * 锁信息（0xA1 应答）：序列号与锁随机数（8 位十六进制）。
 */
public class LockInfo {
    private String serialNo;
    private String lockRandom;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getLockRandom() {
        return lockRandom;
    }

    public void setLockRandom(String lockRandom) {
        this.lockRandom = lockRandom;
    }
}
