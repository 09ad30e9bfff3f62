/*
 * Wraps AES with a 128-bit key using Bouncy Castle. It offers AES-CCM encryption and decryption
 * with a 12-byte nonce, additional authenticated data and a 4-byte tag, plus single-block AES-ECB
 * without padding. Each method checks input lengths first and handles bad lengths and caught
 * exceptions by printing a message and returning null.
 */
package com.ixvodor.ixvodor_lock_service.Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecurityUtil {

    /**
     * AES-CCM 加密
     *
     * @param source        待加密的数据
     * @param encryptSecret 密钥
     * @param nonce
     * @param aad
     * @return 改成java可解的字节数组
     */
    public static byte[] encryptAESCCM(final byte[] source, byte[] encryptSecret, final byte[] nonce, final byte[] aad) {
        // The key must be exactly 16 bytes and the nonce 12 bytes; anything else returns null
        // before any cipher work.
        if (encryptSecret.length != 16 || nonce.length != 12) {
            System.out.println("加密Key长度不符");
            return null;
        }
        try {
            //不够16倍数补齐
            int paddingLength = 0;
            // The input is zero-padded up to the next multiple of 16, so 20 bytes become 32; an
            // exact multiple such as 16 is left as is.
            if (source.length % 16 != 0) {
                paddingLength = source.length + (16 - (source.length % 16));
            } else {
                paddingLength = source.length;
            }
            byte[] c = new byte[paddingLength];
            System.arraycopy(source, 0, c, 0, source.length);
            CCMBlockCipher ccmB = new CCMBlockCipher(new AESEngine());
            // The 32 is the MAC size in bits, so a 4-byte tag is appended and the output is the
            // padded length plus 4, for example 36 bytes.
            AEADParameters aeadParam = new AEADParameters(new KeyParameter(encryptSecret), 32, nonce, aad);
            ccmB.init(true, aeadParam);
            byte[] data = new byte[ccmB.getOutputSize(paddingLength)];
            int p = ccmB.processBytes(c, 0, c.length, data, 0);
            // doFinal writes whatever processBytes did not, together with the tag, starting at
            // offset p.
            ccmB.doFinal(data, p);
            return data;
        } catch (Exception e) {
            System.out.println("AES-CCM加密异常，原因：" + e.getMessage());
            return null;
        }

    }

    /**
     * AES-CCM 解密
     *
     * @param source        带解密的数据
     * @param encryptSecret 密钥
     * @param nonce
     * @param aad
     * @return
     */
    public static byte[] decryptAESCCM(final byte[] source, byte[] encryptSecret, final byte[] nonce, final byte[] aad) {
        if (encryptSecret.length != 16 || nonce.length != 12) {
            System.out.println("解密Key长度不符");
            return null;
        }
        try {

            CCMBlockCipher ccmB = new CCMBlockCipher(new AESEngine());
            // Must use the same key, nonce, aad and 4-byte tag size as encryption. The output is
            // the input length minus 4 and keeps any zero padding added during encryption.
            AEADParameters aeadParam = new AEADParameters(new KeyParameter(encryptSecret), 32, nonce, aad);
            ccmB.init(false, aeadParam);
            byte[] data = new byte[ccmB.getOutputSize(source.length)];
            int p = ccmB.processBytes(source, 0, source.length, data, 0);
            // doFinal checks the tag; a mismatch throws, is caught below and gives null.
            ccmB.doFinal(data, p);
            return data;
        } catch (Exception e) {
            System.out.println("AES-CCM解密异常，原因：" + e.getMessage());
            return null;
        }
    }

    /**
     * AES-ECB 加密
     *
     * @param source        待加密的数据
     * @param encryptSecret 密钥
     * @return
     */
    public static byte[] encryptAESECB(byte[] source, byte[] encryptSecret) {
        // Only a single 16-byte block with a 16-byte key is accepted; with NoPadding, a partial
        // block could not be encrypted anyway.
        if (source.length != 16 || encryptSecret.length != 16) {
            System.out.println("加密Key长度不符");
            return null;
        }
        SecretKeySpec secretKeySpec = new SecretKeySpec(encryptSecret, "AES");
        byte[] cipherText = null;

        try {
            // A new BouncyCastleProvider is passed in directly, so the provider does not need to
            // be registered; any failure leaves cipherText null.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding", new BouncyCastleProvider());
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            cipherText = cipher.doFinal(source);

        } catch (Exception e) {
            System.out.println("AES-ECB加密异常，原因：" + e.getMessage());
        }
        return cipherText;
    }
}
