/*
 * Triple-DES in CBC mode without padding over 8-byte blocks, with a 24-byte key (a 16-byte key
 * is used as K1 K2 K1) and an 8-byte IV, for the locks' mutual authentication.
 */
package com.ixlatix.locksdk.Utils;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) {
        return crypt(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) {
        return crypt(Cipher.DECRYPT_MODE, data, key, iv);
    }

    private static byte[] crypt(int mode, byte[] data, byte[] key, byte[] iv) {
        try {
            byte[] fullKey = key.length == 16 ? concat(key, Arrays.copyOf(key, 8)) : Arrays.copyOf(key, 24);
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(fullKey, "DESede"), new IvParameterSpec(Arrays.copyOf(iv, 8)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException("3DES failed", e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
