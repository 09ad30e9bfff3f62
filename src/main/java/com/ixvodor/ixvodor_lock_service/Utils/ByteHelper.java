/*
 * Converts between bytes and hexadecimal text. It prints byte arrays as spaced uppercase hex,
 * parses hex strings into bytes either one digit per byte or two digits per byte, and formats
 * strings and ints as hex. The methods are independent static helpers with no shared state.
 */
package com.ixvodor.ixvodor_lock_service.Utils;

import java.util.Locale;

/**
 * Byte与十六进制转换
 */
public class ByteHelper {

    /**
     * 字节数组的数据按16进制打印
     */
    public static void printHexString(byte[] b) {
        // A null array prints nothing; an empty array also prints nothing, not even the newline.
        if(b==null)
            return;
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            // Bytes below 0x10 give a single digit, so a zero is prefixed; for example, 0x0A
            // prints as 0A.
            if (hex.length() % 2 > 0) {
                hex = "0" + hex;
            }
            System.out.print(hex.toUpperCase(Locale.US) + " ");
            if (i == b.length - 1) {
                System.out.print("\n");
            }
        }
    }


    /**
     * 十六进制字符串转字节数组
     *
     * @param hexString 十六进制字符串
     * @param isInit    是 true 为 16进制初始化为 00
     * @return 字节数组
     */
    public static byte[] hexString2Bytes(String hexString, boolean isInit) {
        if (hexString == null) return null;
        byte[] ret;
        // With isInit, each character becomes its own byte from 0 to 15; for example, "1F" gives
        // {0x01, 0x0F}.
        if (isInit) {
            ret = new byte[hexString.length()];
            for (int i = 0; i < ret.length; i++) {
                String tempStr = hexString.substring(i, i + 1);
                // Only uppercase hex digits are recognised; any other character, lowercase
                // included, is read as 0.
                if (!"0123456789ABCDEF".contains(tempStr)) {
                    tempStr = "0";
                }
                ret[i] = Integer.valueOf(tempStr, 16).byteValue();
            }
        } else {
            // An odd length is padded on the left, so "ABC" becomes "0ABC" and yields {0x0A,
            // 0xBC}; an empty string gives an empty array.
            if (hexString.length() == 1 || hexString.length() % 2 > 0) {
                hexString = "0" + hexString;
            }
            ret = new byte[hexString.length() / 2];
            for (int i = 0; i < ret.length; i++) {
                String tempStr1 = hexString.substring(i * 2, (i * 2) + 1);  // 偶数位16进制数
                String tempStr2 = hexString.substring((i * 2) + 1, (i * 2) + 2); // 奇数位16进制数
                if (!"0123456789ABCDEF".contains(tempStr1)) {
                    tempStr1 = "0";
                }
                if (!"0123456789ABCDEF".contains(tempStr2)) {
                    tempStr2 = "0";
                }

                ret[i] = Integer.valueOf(tempStr1 + tempStr2, 16).byteValue();
            }
        }

        return ret;
    }

    /**
     * ASCLL转时16机制 字符串
     */
    public static String string2HexStr(String source) {
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        // Uses the platform default charset, and each encoded byte becomes two uppercase digits;
        // for example, "A" gives "41".
        byte[] bs = source.getBytes();
        int bit;

        for (int i = 0; i < bs.length; i++) {
            bit = (bs[i] & 0x0f0) >> 4;
            sb.append(chars[bit]);
            bit = bs[i] & 0x0f;
            sb.append(chars[bit]);
        }
        return sb.toString().trim();
    }


    /**
     * 整数转16进制字符串
     *
     * @param source 整数
     * @return 16进制字符串
     */
    public static String integer2HexStr(int source) {
        // The output is lowercase and has an even length; for example, 10 gives "0a" and 255 gives
        // "ff". A negative int gives the eight digits of its two's complement.
        String result = Integer.toHexString(source);
        if (result.length() % 2 > 0) {
            result = "0" + result;
        }
        return result;
    }
}
