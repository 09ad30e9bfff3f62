package com.milalia.mkdelectronickeylib.entity;

/**
 * 锁状态（0xA4 / 0xA7 应答）。
 */
public class LockStateEntity {
    private int cmdRes;
    private int lockStaDatSet;
    private int tempNow;
    private int writeSnSupported;
    private int unlockCompleteFlag;
    private int commKeyReadyFlag;
    private int a3VerifyPassedFlag;
    private int sensorConfig;
    private int systemVoltageMv;
    private int hall1ThresholdMv;
    private int hall1VoltageMv;
    private int hall2ThresholdMv;
    private int hall2VoltageMv;
    private int dyKeyOkFlg;
    private int pwdVerifyOkFlg;
    private int proDataGet;
    private int proDataRdy;
    private int pwdOkFlg;
    private int volHall1;
    private int volHall2;
    private int nfcVolt;
    private int nfcStatus;
    private byte[] res;

    public int getCmdRes() {
        return cmdRes;
    }

    public void setCmdRes(int cmdRes) {
        this.cmdRes = cmdRes;
    }

    public int getLockStaDatSet() {
        return lockStaDatSet;
    }

    public void setLockStaDatSet(int lockStaDatSet) {
        this.lockStaDatSet = lockStaDatSet;
    }

    public int getTempNow() {
        return tempNow;
    }

    public void setTempNow(int tempNow) {
        this.tempNow = tempNow;
    }

    public int getWriteSnSupported() {
        return writeSnSupported;
    }

    public void setWriteSnSupported(int writeSnSupported) {
        this.writeSnSupported = writeSnSupported;
    }

    public int getUnlockCompleteFlag() {
        return unlockCompleteFlag;
    }

    public void setUnlockCompleteFlag(int unlockCompleteFlag) {
        this.unlockCompleteFlag = unlockCompleteFlag;
    }

    public int getCommKeyReadyFlag() {
        return commKeyReadyFlag;
    }

    public void setCommKeyReadyFlag(int commKeyReadyFlag) {
        this.commKeyReadyFlag = commKeyReadyFlag;
    }

    public int getA3VerifyPassedFlag() {
        return a3VerifyPassedFlag;
    }

    public void setA3VerifyPassedFlag(int a3VerifyPassedFlag) {
        this.a3VerifyPassedFlag = a3VerifyPassedFlag;
    }

    public int getSensorConfig() {
        return sensorConfig;
    }

    public void setSensorConfig(int sensorConfig) {
        this.sensorConfig = sensorConfig;
    }

    public int getSystemVoltageMv() {
        return systemVoltageMv;
    }

    public void setSystemVoltageMv(int systemVoltageMv) {
        this.systemVoltageMv = systemVoltageMv;
    }

    public int getHall1ThresholdMv() {
        return hall1ThresholdMv;
    }

    public void setHall1ThresholdMv(int hall1ThresholdMv) {
        this.hall1ThresholdMv = hall1ThresholdMv;
    }

    public int getHall1VoltageMv() {
        return hall1VoltageMv;
    }

    public void setHall1VoltageMv(int hall1VoltageMv) {
        this.hall1VoltageMv = hall1VoltageMv;
    }

    public int getHall2ThresholdMv() {
        return hall2ThresholdMv;
    }

    public void setHall2ThresholdMv(int hall2ThresholdMv) {
        this.hall2ThresholdMv = hall2ThresholdMv;
    }

    public int getHall2VoltageMv() {
        return hall2VoltageMv;
    }

    public void setHall2VoltageMv(int hall2VoltageMv) {
        this.hall2VoltageMv = hall2VoltageMv;
    }

    public int getDyKeyOkFlg() {
        return dyKeyOkFlg;
    }

    public void setDyKeyOkFlg(int dyKeyOkFlg) {
        this.dyKeyOkFlg = dyKeyOkFlg;
    }

    public int getPwdVerifyOkFlg() {
        return pwdVerifyOkFlg;
    }

    public void setPwdVerifyOkFlg(int pwdVerifyOkFlg) {
        this.pwdVerifyOkFlg = pwdVerifyOkFlg;
    }

    public int getProDataGet() {
        return proDataGet;
    }

    public void setProDataGet(int proDataGet) {
        this.proDataGet = proDataGet;
    }

    public int getProDataRdy() {
        return proDataRdy;
    }

    public void setProDataRdy(int proDataRdy) {
        this.proDataRdy = proDataRdy;
    }

    public int getPwdOkFlg() {
        return pwdOkFlg;
    }

    public void setPwdOkFlg(int pwdOkFlg) {
        this.pwdOkFlg = pwdOkFlg;
    }

    public int getVolHall1() {
        return volHall1;
    }

    public void setVolHall1(int volHall1) {
        this.volHall1 = volHall1;
    }

    public int getVolHall2() {
        return volHall2;
    }

    public void setVolHall2(int volHall2) {
        this.volHall2 = volHall2;
    }

    public int getNfcVolt() {
        return nfcVolt;
    }

    public void setNfcVolt(int nfcVolt) {
        this.nfcVolt = nfcVolt;
    }

    public int getNfcStatus() {
        return nfcStatus;
    }

    public void setNfcStatus(int nfcStatus) {
        this.nfcStatus = nfcStatus;
    }

    public byte[] getRes() {
        return res;
    }

    public void setRes(byte[] res) {
        this.res = res;
    }
}
