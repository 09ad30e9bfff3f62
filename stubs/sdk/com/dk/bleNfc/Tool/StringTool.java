/*
 * Stand-in for the BLE-NFC reader SDK: bytes as lower-case hex text without separators.
 */
package com.dk.bleNfc.Tool;

public class StringTool {
    public static String byteHexToSting(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b & 0xFF));
        }
        return text.toString();
    }
}
