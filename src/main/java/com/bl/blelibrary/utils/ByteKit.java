/*
 * Byte helpers of the lock library.
 */
package com.bl.blelibrary.utils;

import java.util.Arrays;

public class ByteKit {
    /** len bytes from off as upper-case hex, cut at the end of the array. */
    public String parseHexStringFormBytes(byte[] bytes, int off, int len) {
        return ConvertUtils.bytes2HexString(Arrays.copyOfRange(bytes, off, Math.min(bytes.length, off + len)));
    }
}
