package com.milalia.mkdelectronickeylib.entity;

/**
 * 离线授权保留区：永久标志、禁用用户/钥匙/锁标志与其余保留字节。
 */
public class ReserveNode {
    private int forever;
    private int disabled_user;
    private int disabled_key;
    private int disabled_lock;
    private byte[] reserve;

    public int getForever() {
        return forever;
    }

    public int getDisabled_user() {
        return disabled_user;
    }

    public int getDisabled_key() {
        return disabled_key;
    }

    public int getDisabled_lock() {
        return disabled_lock;
    }

    public byte[] getReserve() {
        return reserve;
    }
}
