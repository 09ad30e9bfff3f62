/*
 * NFC protocol of the card reader's search: the value goes into the search command and comes back in byte 5 of a 0x21 frame; the key is what pages see as "protocol".
 */
package com.milalia.lock_2.lock.reader.constant;

public enum NFCProtocolEnum {
    DEFAULT(0, "DEFAULT"),
    ISO_14443_A(1, "ISO14443A"),
    ISO_14443_B(2, "ISO14443B"),
    ISO_15693(3, "ISO15693");

    private final int value;
    private final String key;

    NFCProtocolEnum(int value, String key) {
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
