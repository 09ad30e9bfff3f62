package com.milalia.mkdkeruiaitelockunilib.protocol.hntt;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 加密/解密工具类。
 *
 * <p>
 * 为 HNTT 蓝牙锁协议提供统一的 DES 加解密能力，内置默认根密钥 {@link #DEFAULT_ROOT_KEY}。
 * </p>
 *
 * <p>
 * 使用说明：
 * <ul>
 *   <li>若需要直接传入任意密钥字符串，可使用 {@link #encrypt(byte[], String)} 或 {@link #decrypt(byte[], String)}。</li>
 * </ul>
 * </p>
 *
 * <p>错误处理说明：</p>
 * <ul>
 *   <li>底层加解密异常被捕获后记录日志（TAG: HnttDesCipher），并返回空数组。</li>
 *   <li>字符串密钥转字节失败时返回 null。</li>
 * </ul>
 *
 * <p>
 * 内部行为：使用 DES/ECB/NoPadding 模式，自动按 8 字节块大小以 0x00 补齐明文或密文，确保符合 DES 算法要求。
 * </p>
 */
public final class HnttDesCipher {

    private static final String TAG = "HnttDesCipher";
    private static final int DES_BLOCK_SIZE = 8;
    private static final String DES_ALGORITHM = "DES";
    private static final String DES_TRANSFORMATION = "DES/ECB/NoPadding";
    public static final String DEFAULT_ROOT_KEY = "CHANGEME";

    private HnttDesCipher() {
    }

    /**
     * 创建 DES 加密 Cipher。
     *
     * @param secretKey 密钥字符串（UTF-8 编码后取前 8 字节）
     * @return DES Cipher 实例
     * @throws Exception 初始化失败时抛出
     */
    public static Cipher createCipher(String secretKey) throws Exception {
        byte[] keyBytes = secretKey.getBytes("UTF-8");
        return createCipher(keyBytes);
    }

    /**
     * 创建 DES 加密 Cipher。
     *
     * @param keyBytes 密钥字节（至少 8 字节，取前 8 字节）
     * @return DES Cipher 实例
     * @throws Exception 初始化失败时抛出
     */
    public static Cipher createCipher(byte[] keyBytes) throws Exception {
        DESKeySpec keySpec = new DESKeySpec(keyBytes);
        SecretKey key = SecretKeyFactory.getInstance(DES_ALGORITHM).generateSecret(keySpec);
        Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    /**
     * 使用字节密钥进行 DES 加密。
     *
     * @param data     待加密内容（自动按 8 字节补齐）
     * @param keyBytes 密钥字节，必须为 8 字节
     * @return 加密结果，失败时返回空数组
     */
    public static byte[] encrypt(byte[] data, byte[] keyBytes) {
        return doCipher(Cipher.ENCRYPT_MODE, data, keyBytes);
    }

    /**
     * 使用字符串密钥进行 DES 加密。
     *
     * @param data         待加密内容（自动按 8 字节补齐）
     * @param secretString 密钥字符串，UTF-8 编码后必须为 8 字节
     * @return 加密结果，失败时返回空数组，密钥转换异常时返回 null
     */
    public static byte[] encrypt(byte[] data, String secretString) {
        try {
            return encrypt(data, secretString.getBytes("UTF-8"));
        } catch (Exception exception) {
            Log.e(TAG, "encrypt failed, key=" + maskKey(secretString), exception);
            return null;
        }
    }

    /**
     * 使用字节密钥进行 DES 解密。
     *
     * @param data     待解密内容（自动按 8 字节补齐）
     * @param keyBytes 密钥字节，必须为 8 字节
     * @return 解密结果，失败时返回空数组
     */
    public static byte[] decrypt(byte[] data, byte[] keyBytes) {
        return doCipher(Cipher.DECRYPT_MODE, data, keyBytes);
    }

    /**
     * 使用字符串密钥进行 DES 解密。
     *
     * @param data         待解密内容（自动按 8 字节补齐）
     * @param secretString 密钥字符串，UTF-8 编码后必须为 8 字节
     * @return 解密结果，失败时返回空数组，密钥转换异常时返回 null
     */
    public static byte[] decrypt(byte[] data, String secretString) {
        try {
            return decrypt(data, secretString.getBytes("UTF-8"));
        } catch (Exception exception) {
            Log.e(TAG, "decrypt failed, key=" + maskKey(secretString), exception);
            return null;
        }
    }

    private static byte[] doCipher(int opMode,
                                   byte[] data,
                                   byte[] workingKey) {
        if (data == null || data.length == 0) {
            Log.w(TAG, "doCipher: empty data, mode=" + opMode);
            return new byte[0];
        }

        if (workingKey == null || workingKey.length != DES_BLOCK_SIZE) {
            Log.w(TAG, "doCipher: invalid key length=" + (workingKey == null ? 0 : workingKey.length));
            return new byte[0];
        }

        byte[] paddedData = padToBlockSize(data);

        Log.d(TAG, "doCipher mode=" + opMode
                + ", key=" + maskKeyBytes(workingKey)
                + ", originalLen=" + data.length
                + ", paddedLen=" + paddedData.length);

        try {
            DESKeySpec keySpec = new DESKeySpec(workingKey);
            SecretKey key = SecretKeyFactory.getInstance(DES_ALGORITHM).generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance(DES_TRANSFORMATION);
            cipher.init(opMode, key);

            byte[] result = cipher.doFinal(paddedData);
            Log.d(TAG, "doCipher result, outputLen=" + result.length);
            return result;
        } catch (Exception exception) {
            Log.e(TAG, "doCipher exception, mode=" + opMode, exception);
            return new byte[0];
        }
    }

    static byte[] padToBlockSize(byte[] data) {
        if (data == null) {
            return new byte[0];
        }
        int remainder = data.length % DES_BLOCK_SIZE;
        if (remainder == 0) {
            return data.clone();
        }
        int paddingLength = DES_BLOCK_SIZE - remainder;
        byte[] paddedData = new byte[data.length + paddingLength];
        System.arraycopy(data, 0, paddedData, 0, data.length);
        return paddedData;
    }

    // 日志中不输出密钥内容，仅输出长度
    static String maskKey(String key) {
        if (key == null) {
            return "***";
        }
        return "***(len=" + key.length() + ")";
    }

    // 日志中不输出密钥内容，仅输出长度
    static String maskKeyBytes(byte[] key) {
        if (key == null) {
            return "***";
        }
        return "***(len=" + key.length + ")";
    }
}
