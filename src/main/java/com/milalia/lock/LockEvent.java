/*
 * Result object passed to JS callbacks. The subclasses only preset code: 222 for progress, 200 for
 * success and 500 for failure. All fields default to empty strings, zero or false, so any field
 * left unset is still never null.
 */
package com.milalia.lock;

import android.nfc.Tag;

public class LockEvent {

    public String message = "";
    public int code = 0;
    public int power = 0;
    public int status = 0;
    public String tag = "";
    public boolean connect = false;

    public static class ProgressEvent extends LockEvent {

        public ProgressEvent() {
            super();
            this.code = 222;
        }

        public ProgressEvent(String msg) {
            super();
            this.code = 222;
            this.message = msg;
        }

        public ProgressEvent(String msg, int power) {
            super();
            this.code = 222;
            this.message = msg;
            this.power = power;
        }
    }

    public static class SuccessEvent extends LockEvent {

        public SuccessEvent() {
            super();
            this.code = 200;
        }
    }

    public static class FailedEvent extends LockEvent {

        public FailedEvent() {
            super();
            this.code = 500;
        }

        public FailedEvent(String msg) {
            super();
            this.code = 500;
            this.message = msg;
        }
    }

    public static class TagEvent extends SuccessEvent {

        public TagEvent() {
            super();
        }

        /**
         * The implicit super() call runs SuccessEvent(), so code is 200. tag holds the Tag's ID as
         * uppercase hex, or null when there is no tag.
         */
        public TagEvent(Tag tag, boolean connect) {
            this.tag = tag == null ? null : LockEvent.bytesToHex(tag.getId());
            this.connect = connect;
        }
    }


    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte is masked to 0..255 and split into its high and low nibbles, each mapped through
     * HEX_ARRAY. For example, byte -1 becomes 0xFF and then "FF", and {0x0A, 0x1B} becomes "0A1B".
     * An empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
