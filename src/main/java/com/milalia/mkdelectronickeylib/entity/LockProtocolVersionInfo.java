package com.milalia.mkdelectronickeylib.entity;

/**
 * 锁协议版本（0xA9 应答）。
 */
public class LockProtocolVersionInfo {
    private int cmdRes;
    private int type;
    private int keyLength;
    private int mainVersion;
    private int subVersion;
    private byte[] res;

    public int getCmdRes() {
        return cmdRes;
    }

    public void setCmdRes(int cmdRes) {
        this.cmdRes = cmdRes;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public int getMainVersion() {
        return mainVersion;
    }

    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    public int getSubVersion() {
        return subVersion;
    }

    public void setSubVersion(int subVersion) {
        this.subVersion = subVersion;
    }

    public byte[] getRes() {
        return res;
    }

    public void setRes(byte[] res) {
        this.res = res;
    }
}
