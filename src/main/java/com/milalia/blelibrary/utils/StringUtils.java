/*
 * Hex text helpers: upper-case hex with an optional separator, and back.
 */
package com.milalia.blelibrary.utils;

public final class StringUtils {
    private StringUtils() {
    }

    public static String toHex(byte[] bytes) {
        return toHex(bytes, "");
    }

    /** Upper-case hex of the bytes joined by the separator; "" for null. */
    public static String toHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        String sep = separator == null ? "" : separator;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(sep);
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    /** Bytes of hex text whose byte pairs are joined by the separator; empty for null or bad text. */
    public static byte[] toByteArray(String hex, String separator) {
        if (hex == null) {
            return new byte[0];
        }
        String digits = separator == null || separator.isEmpty() ? hex.trim() : hex.trim().replace(separator, "");
        if (digits.length() % 2 != 0 || !digits.matches("[0-9a-fA-F]*")) {
            return new byte[0];
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
