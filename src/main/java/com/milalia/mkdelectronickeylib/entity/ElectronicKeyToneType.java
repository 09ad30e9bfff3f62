package com.milalia.mkdelectronickeylib.entity;

/**
 * 电子钥匙提示音：value 写入 0x0B 指令的第 0 字节。
 */
public enum ElectronicKeyToneType {
    LOCK_FAILED_TONE(1, "开锁失败提示音");

    private final int value;
    private final String displayName;

    ElectronicKeyToneType(int value, String displayName) {
        this.value = value;
        this.displayName = displayName;
    }

    public int getValue() {
        return value;
    }

    public String getDisplayName() {
        return displayName;
    }
}
