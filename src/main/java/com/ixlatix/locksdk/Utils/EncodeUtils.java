/*
 * Text from the hex of its ASCII bytes.
 */
package com.ixlatix.locksdk.Utils;

import java.nio.charset.StandardCharsets;

public class EncodeUtils {
    public static String fromHex(String hex) {
        return new String(ConvertUtils.hexString2Bytes(hex), StandardCharsets.US_ASCII).trim();
    }
}
