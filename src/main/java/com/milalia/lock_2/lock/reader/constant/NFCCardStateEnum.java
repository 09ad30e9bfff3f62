/*
 * Card state in byte 4 of the reader's 0x21 card-search frame.
 */
package com.milalia.lock_2.lock.reader.constant;

public enum NFCCardStateEnum {
    STATE_NO_CARD(0, "noCard"),
    STATE_ACTIVATED(1, "activated"),
    STATE_CHECK_PWD_FAILED(2, "checkPwdFailed");

    private final int value;
    private final String key;

    NFCCardStateEnum(int value, String key) {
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
