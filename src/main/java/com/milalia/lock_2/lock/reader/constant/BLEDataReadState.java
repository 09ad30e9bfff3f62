/*
 * Status in byte 4 of the reader's 0x22 tag-answer frame.
 */
package com.milalia.lock_2.lock.reader.constant;

public enum BLEDataReadState {
    SUCCESS(0, "success");

    private final int value;
    private final String key;

    BLEDataReadState(int value, String key) {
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
