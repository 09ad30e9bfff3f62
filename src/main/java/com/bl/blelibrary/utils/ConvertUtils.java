/*
 * Number and hex conversions of the lock library; multi-byte numbers are high byte first.
 */
package com.bl.blelibrary.utils;

/**
 * Static conversions between numbers, byte arrays and upper-case hex text, with no state.
 */
public class ConvertUtils {
    /**
     * Reads the first two bytes, unsigned; for example, {0x01, 0x02} gives 258. Fewer than two
     * bytes throws.
     */
    public static int twoBytesToInteger(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }

    /**
     * Keeps only the low 16 bits; for example, 0x12345 gives {0x23, 0x45}.
     */
    public static byte[] integerTo2Bytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] integerTo3Bytes(int value) {
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] integerTo4Bytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }

    /**
     * An odd length drops the last character; text that is not hex throws NumberFormatException.
     */
    public static byte[] hexString2Bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
