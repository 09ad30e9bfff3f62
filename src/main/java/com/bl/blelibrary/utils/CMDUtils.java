/*
 * Frame coding of the lock library. A command frame is [code (2), length, data, token (4)],
 * zero-padded to whole 16-byte blocks and each block AES-128 encrypted with the lock's key
 * (Encrypt); answers are one such block (Decrypt). The plain-code locks (types 6 and 7) seal
 * their 16-byte payloads with the same block cipher (Encrypt2/Decrypt2). A block of the wrong
 * size or a failing cipher gives null.
 */
package com.bl.blelibrary.utils;

import com.bl.blelibrary.mode.BaseTxOrder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CMDUtils {
    public static String toHexString(byte[] bytes) {
        return ConvertUtils.bytes2HexString(bytes);
    }

    public static byte[] hexString2Bytes(String hex) {
        return ConvertUtils.hexString2Bytes(hex);
    }

    /** The order with the lock's token, encrypted block by block. */
    public static byte[] exchangeInfo(BaseTxOrder order) {
        byte[] body = order.toBytes();
        byte[] token = GlobalParameterUtils.getInstance().getToken();
        byte[] plain = new byte[(body.length + token.length + 15) / 16 * 16];
        System.arraycopy(body, 0, plain, 0, body.length);
        System.arraycopy(token, 0, plain, body.length, token.length);
        byte[] frame = new byte[plain.length];
        for (int off = 0; off < plain.length; off += 16) {
            byte[] block = new byte[16];
            System.arraycopy(plain, off, block, 0, 16);
            byte[] sealed = Encrypt(block, GlobalParameterUtils.getInstance().getKey());
            if (sealed == null) {
                return null;
            }
            System.arraycopy(sealed, 0, frame, off, 16);
        }
        return frame;
    }

    public static byte[] Encrypt(byte[] block, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, block, key);
    }

    public static byte[] Decrypt(byte[] block, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, block, key);
    }

    public static byte[] Encrypt2(byte[] block, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, block, key);
    }

    public static byte[] Decrypt2(byte[] block, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, block, key);
    }

    private static byte[] aes(int mode, byte[] block, byte[] key) {
        if (block == null || key == null || block.length != 16 || key.length != 16) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            Logger.show("CMDUtils", "cipher failed: " + e.getMessage());
            return null;
        }
    }
}
