/*
 * Builds the 16-byte command payload for the lock and encrypts or decrypts it through the native
 * library with a 16-byte key given as hex. It splits a payload into four 4-byte hex pages for
 * writing and reads the lock's result byte from a reply. The usual order is buildPlainPayload,
 * encrypt, splitToPageHex, then decrypt and parseResult on the reply. Malformed input makes the
 * public builders and crypto methods throw IllegalArgumentException instead of returning null.
 */
package com.milalia.lock_2.pl56fl23;

import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.util.MkdNfcConvertUtils;
import com.milalia.mkdelectronickeylib.nativePackage.NativeLib;

/**
 * desc : PL56N/FL23N 安全锁指令编码与校验工具。
 */
public final class Pl56Fl23SecureLockCodec {

    /**
     * Every payload, plain or cipher, must be exactly this long; requirePayload enforces it.
     */
    public static final int PAYLOAD_LENGTH = 16;

    public static final int ACTION_OPEN = 0x03;
    public static final int ACTION_CLOSE = 0x0C;
    public static final int ACTION_CONFIG_THRESHOLD = 0x11;

    public static final int CRYPTO_MODE_AES128 = 1;
    public static final int CRYPTO_MODE_GM128 = 2;

    /**
     * A payload is PAGE_COUNT pages of PAGE_LENGTH bytes: 4 x 4 = 16 = PAYLOAD_LENGTH.
     */
    private static final int PAGE_LENGTH = 4;
    private static final int PAGE_COUNT = 4;

    private Pl56Fl23SecureLockCodec() {
    }

    public static byte[] buildPlainPayload(String randomHex, String password, boolean open, int offsetThreshold) {
        return buildPlainPayload(randomHex, password, open ? ACTION_OPEN : ACTION_CLOSE, offsetThreshold);
    }

    /**
     * Layout is bytes 0-3 random from the lock, 4-7 the password bytes, 8 the action, and 9-10 the
     * threshold big-endian, with bytes 11-15 left zero. For example, threshold 300 (0x012C) gives
     * byte 9 = 0x01 and byte 10 = 0x2C; only the low 16 bits are kept.
     */
    public static byte[] buildPlainPayload(String randomHex, String password, int actionNumber, int offsetThreshold) {
        byte[] random = requireHexBytes(randomHex, PAGE_LENGTH, "randomHex");
        byte[] passwordBytes = requirePasswordBytes(password);
        byte[] payload = new byte[PAYLOAD_LENGTH];
        System.arraycopy(random, 0, payload, 0, random.length);
        System.arraycopy(passwordBytes, 0, payload, 4, passwordBytes.length);
        payload[8] = (byte) (actionNumber & 0xFF);
        payload[9] = (byte) ((offsetThreshold >> 8) & 0xFF);
        payload[10] = (byte) (offsetThreshold & 0xFF);
        return payload;
    }

    /**
     * The key is parsed before the payload is checked, so a bad key is reported first. An
     * unsupported mode throws only after both checks pass; decrypt follows the same order.
     */
    public static byte[] encrypt(byte[] plainPayload, int cryptoMode, String smSecret) {
        byte[] key = requireHexBytes(smSecret, 16, "smSecret");
        requirePayload(plainPayload);
        if (cryptoMode == CRYPTO_MODE_AES128) {
            return NativeLib.encryptDataBytes(plainPayload, key);
        }
        if (cryptoMode == CRYPTO_MODE_GM128) {
            return NativeLib.encryptDataBytesBySm4(plainPayload, key);
        }
        throw new IllegalArgumentException("cryptoMode unsupported");
    }

    public static byte[] decrypt(byte[] cipherPayload, int cryptoMode, String smSecret) {
        byte[] key = requireHexBytes(smSecret, 16, "smSecret");
        requirePayload(cipherPayload);
        if (cryptoMode == CRYPTO_MODE_AES128) {
            return NativeLib.decryptDataBytes(cipherPayload, key);
        }
        if (cryptoMode == CRYPTO_MODE_GM128) {
            return NativeLib.decryptDataBytesBySm4(cipherPayload, key);
        }
        throw new IllegalArgumentException("cryptoMode unsupported");
    }

    /**
     * Page i holds bytes 4i to 4i+3, so pages[1] carries the password bytes of a plain payload.
     */
    public static String[] splitToPageHex(byte[] payload) {
        requirePayload(payload);
        String[] pages = new String[PAGE_COUNT];
        for (int i = 0; i < PAGE_COUNT; i++) {
            byte[] page = new byte[PAGE_LENGTH];
            System.arraycopy(payload, i * PAGE_LENGTH, page, 0, PAGE_LENGTH);
            pages[i] = MkdNfcConvertUtils.bytes2HexString(page);
        }
        return pages;
    }

    /**
     * A null ack, or either of the two listed codes compared case-insensitively, counts as
     * failure; any other string counts as success.
     */
    public static boolean isReaderWriteAckSuccess(String ack) {
        if (ack == null) {
            return false;
        }
        return !"010F".equalsIgnoreCase(ack) && !"FFFF".equalsIgnoreCase(ack);
    }

    /**
     * Returns null for success, when the length is 16 and byte 0 is zero. A wrong length or a
     * nonzero first byte gives CheckStatusFail, so callers must treat null as the success value.
     */
    public static MkdLockResult parseResult(byte[] responsePayload) {
        if (responsePayload == null || responsePayload.length != PAYLOAD_LENGTH) {
            return MkdLockResult.CheckStatusFail;
        }
        int result = responsePayload[0] & 0xFF;
        return result == 0 ? null : MkdLockResult.CheckStatusFail;
    }

    /**
     * Trims the value and keeps it whole if it is at most 8 chars; otherwise it shows the first
     * and last four chars, so a 32-char key becomes 4 + "..." + 4 = 11 chars.
     */
    public static String maskSecret(String value) {
        if (isEmpty(value)) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() <= 8) {
            return trimmed;
        }
        return trimmed.substring(0, 4) + "..." + trimmed.substring(trimmed.length() - 4);
    }

    /**
     * True only if the trimmed value decodes to exactly 16 bytes.
     */
    public static boolean isValidSmSecret(String value) {
        try {
            requireHexBytes(value, 16, "smSecret");
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static void requirePayload(byte[] payload) {
        if (payload == null || payload.length != PAYLOAD_LENGTH) {
            throw new IllegalArgumentException("payload invalid");
        }
    }

    /**
     * Only the first 8 trimmed chars are used: longer passwords are cut, shorter ones are
     * rejected, and those 8 chars must decode to exactly 4 bytes.
     */
    private static byte[] requirePasswordBytes(String password) {
        if (isEmpty(password) || password.trim().length() < 8) {
            throw new IllegalArgumentException("password invalid");
        }
        byte[] bytes = MkdNfcConvertUtils.hexString2Bytes(password.trim().substring(0, 8));
        if (bytes == null || bytes.length != PAGE_LENGTH) {
            throw new IllegalArgumentException("password invalid");
        }
        return bytes;
    }

    /**
     * Trims the value before decoding. A null decode result, or any length other than expectedLen,
     * throws with the given name, for example "smSecret invalid".
     */
    private static byte[] requireHexBytes(String value, int expectedLen, String name) {
        byte[] bytes = MkdNfcConvertUtils.hexString2Bytes(value == null ? null : value.trim());
        if (bytes == null || bytes.length != expectedLen) {
            throw new IllegalArgumentException(name + " invalid");
        }
        return bytes;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
