/*
 * Strips one leading zero byte from a 17-byte reply so secure checks see the 16-byte payload; any
 * other input, including null, is returned unchanged.
 */
package com.milalia.lock_2.pl56fl23;

import java.util.Arrays;

/**
 * desc : 兼容部分手机/框架在响应前追加 00 的场景。
 */
public final class Pl56Fl23PhoneNfcResponseNormalizer {

    private Pl56Fl23PhoneNfcResponseNormalizer() {
    }

    public static byte[] normalizeSecureCipher(byte[] response) {
        if (response == null) {
            return null;
        }
        if (response.length == Pl56Fl23SecureLockCodec.PAYLOAD_LENGTH + 1
                && response[0] == 0) {
            return Arrays.copyOfRange(response, 1, response.length);
        }
        return response;
    }
}
