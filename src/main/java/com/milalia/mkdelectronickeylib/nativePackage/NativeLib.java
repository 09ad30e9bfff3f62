/*
 * Encrypts and decrypts data with a caller key, a built-in default key, or the Sm4-named pair.
 * The library that held this behaviour is not in the tree, so it is done in Java: AES-128 from the
 * JDK and SM4 from BouncyCastle, ECB over whole 16-byte blocks without padding, called as
 * (data, key) like every caller does; a failure gives an empty array. The built-in default key
 * lived only in that library and is not known here, so the default-key pair always fails.
 */
package com.milalia.mkdelectronickeylib.nativePackage;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;

public class NativeLib {
    public static byte[] encryptDataBytes(byte[] data, byte[] key) {
        return blocks(new AESEngine(), true, data, key);
    }

    public static byte[] decryptDataBytes(byte[] data, byte[] key) {
        return blocks(new AESEngine(), false, data, key);
    }

    public static byte[] encryptData(String data, String key) {
        return encryptDataBytes(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decryptData(String data, String key) {
        return decryptDataBytes(data.getBytes(StandardCharsets.UTF_8), key.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] encryptWithDefaultKey(byte[] data) {
        return new byte[0];
    }

    public static byte[] decryptWithDefaultKey(byte[] data) {
        return new byte[0];
    }

    public static byte[] decryptDataBytesBySm4(byte[] data, byte[] key) {
        return blocks(new SM4Engine(), false, data, key);
    }

    public static byte[] encryptDataBytesBySm4(byte[] data, byte[] key) {
        return blocks(new SM4Engine(), true, data, key);
    }

    private static byte[] blocks(BlockCipher engine, boolean encrypt, byte[] data, byte[] key) {
        if (data == null || key == null || key.length != 16 || data.length == 0 || data.length % 16 != 0) {
            return new byte[0];
        }
        try {
            engine.init(encrypt, new KeyParameter(key));
            byte[] out = new byte[data.length];
            for (int offset = 0; offset < data.length; offset += 16) {
                engine.processBlock(data, offset, out, offset);
            }
            return out;
        } catch (RuntimeException e) {
            return new byte[0];
        }
    }
}
