/*
 * Stand-in for the O50 NfcA lock: mutual authentication with 3DES-CBC under its key (the auth
 * code's bytes repeated to 24). 1A 00 is answered AF and its random B encrypted (IV 0); the app
 * sends AF, its random A encrypted (IV the lock's block) and B rotated left by one byte encrypted
 * (IV the previous block); if B checks out the lock opens and answers 00 and A rotated, encrypted
 * (IV the app's last block), else it answers 04.
 */
package com.milalia.devices;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class O50Lock extends TappableTag {
    private final byte[] key = new byte[24];
    public boolean open;
    private byte[] randomB;
    private byte[] sentB;

    public O50Lock(byte[] uid, String code) {
        super(uid, false);
        byte[] bytes = Padlock.hex(code);
        for (int i = 0; i < 24; i++) {
            key[i] = bytes[i % bytes.length];
        }
    }

    @Override
    protected byte[] respond(byte[] frame) {
        if ((frame[0] & 0xFF) == 0x1A) {
            randomB = new byte[8];
            new SecureRandom().nextBytes(randomB);
            sentB = des(Cipher.ENCRYPT_MODE, randomB, new byte[8]);
            byte[] answer = new byte[9];
            answer[0] = (byte) 0xAF;
            System.arraycopy(sentB, 0, answer, 1, 8);
            return answer;
        }
        if ((frame[0] & 0xFF) == 0xAF && frame.length == 17 && randomB != null) {
            byte[] first = Arrays.copyOfRange(frame, 1, 9);
            byte[] second = Arrays.copyOfRange(frame, 9, 17);
            byte[] randomA = des(Cipher.DECRYPT_MODE, first, sentB);
            byte[] rotatedB = des(Cipher.DECRYPT_MODE, second, first);
            boolean genuine = Arrays.equals(rotatedB, rotate(randomB));
            randomB = null;
            if (genuine) {
                open = true;
                byte[] answer = new byte[9];
                System.arraycopy(des(Cipher.ENCRYPT_MODE, rotate(randomA), second), 0, answer, 1, 8);
                return answer;
            }
        }
        return new byte[]{0x04};
    }

    private static byte[] rotate(byte[] block) {
        byte[] rotated = new byte[8];
        System.arraycopy(block, 1, rotated, 0, 7);
        rotated[7] = block[0];
        return rotated;
    }

    private byte[] des(int mode, byte[] block, byte[] iv) {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
