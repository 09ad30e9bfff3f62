/*
 * The connected lock's parameters, shared by WLSAPI and the frames: its type (0 the
 * token-and-block locks, 6 and 7 the plain-code locks), its 16-byte key and its NFC password
 * (up to 12 bytes), both given by the app, and what the lock reported (token, version, power),
 * plus the card data waiting to be written.
 */
package com.bl.blelibrary.utils;

public class GlobalParameterUtils {
    private static final GlobalParameterUtils INSTANCE = new GlobalParameterUtils();

    private int type;
    private byte[] key = new byte[16];
    private byte[] nfcPassword = new byte[0];
    private byte[] token = new byte[4];
    private String version = "";
    private byte power;
    private byte[] data = new byte[0];

    public static GlobalParameterUtils getInstance() {
        return INSTANCE;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getNfcPassword() {
        return nfcPassword;
    }

    public void setNfcPassword(byte[] nfcPassword) {
        this.nfcPassword = nfcPassword;
    }

    public byte[] getToken() {
        return token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPower(byte power) {
        this.power = power;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
