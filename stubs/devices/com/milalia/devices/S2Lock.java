/*
 * Stand-in for the S2 NfcV lock: an empty frame is answered 00 and a 2-byte challenge c; the app
 * proves its 4-byte code a with 22 B3 04 UID 01 (a0^c0, a1^c1, c0^a2, c1^a3); the lock then
 * releases (answer 00), otherwise it answers 01 0F.
 */
package com.milalia.devices;

import java.security.SecureRandom;
import java.util.Arrays;

public class S2Lock extends TappableTag {
    private final byte[] code;
    private byte[] challenge;
    public int releases;

    public S2Lock(byte[] uid, String code) {
        super(uid, true);
        this.code = Padlock.hex(code);
    }

    @Override
    protected byte[] respond(byte[] frame) {
        if (frame.length == 0) {
            challenge = new byte[2];
            new SecureRandom().nextBytes(challenge);
            return new byte[]{0, challenge[0], challenge[1]};
        }
        if (frame.length == 16 && (frame[1] & 0xFF) == 0xB3 && challenge != null
                && Arrays.equals(Arrays.copyOfRange(frame, 3, 11), uid)) {
            byte[] expected = {(byte) (code[0] ^ challenge[0]), (byte) (code[1] ^ challenge[1]),
                    (byte) (challenge[0] ^ code[2]), (byte) (challenge[1] ^ code[3])};
            challenge = null;
            if (Arrays.equals(Arrays.copyOfRange(frame, 12, 16), expected)) {
                releases++;
                return new byte[]{0};
            }
        }
        return new byte[]{1, 0x0F};
    }
}
