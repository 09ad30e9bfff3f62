/*
 * Hex text and two-byte (high byte first) integer conversions.
 */
package com.ixlatix.locksdk.Utils;

/**
 * Static hex and two-byte conversions that accept null: null text gives an empty array and null
 * bytes give empty text.
 */
public class ConvertUtils {
    public static String bytes2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    public static byte[] hexString2Bytes(String hex) {
        // Surrounding spaces are trimmed first; an odd length drops the last character.
        String text = hex == null ? "" : hex.trim();
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static byte[] integerTo2Bytes(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Bytes are masked before shifting, so {0xFF, 0x10} gives 65296 and not a negative number.
     */
    public static int twoBytesToInteger(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }
}
