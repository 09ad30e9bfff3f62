/*
 * MIFARE label type in byte 6 of the reader's 0x21 card-search frame; the key is what pages see as "mifare".
 */
package com.milalia.lock_2.lock.reader.constant;

public enum NFCLabelTypeEnum {
    MIFARE_0(0, "MIFARE_0"),
    MIFARE_1(1, "MIFARE_1"),
    MIFARE_2(2, "MIFARE_2");

    private final int value;
    private final String key;

    NFCLabelTypeEnum(int value, String key) {
        this.value = value;
        this.key = key;
    }

    public int getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }
}
