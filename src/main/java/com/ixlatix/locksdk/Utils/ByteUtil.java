/*
 * Byte helpers: unsigned value of a byte, and the bytes of a hex text (an auth code or key).
 */
package com.ixlatix.locksdk.Utils;

public class ByteUtil {
    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /** Hex text to bytes; throws IllegalArgumentException for text that is not even-length hex. */
    public static byte[] toBytes(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
            throw new IllegalArgumentException("not hex: " + hex);
        }
        return ConvertUtils.hexString2Bytes(hex);
    }
}
