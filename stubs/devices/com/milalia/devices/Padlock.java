/*
 * Stand-in for the padlock's own logic, whatever the radio: it hands out its AES key to a plain
 * key request (0x66), then takes frames sealed with LockData (AES-CCM, its MAC as nonce), opens on
 * its password (0x6E), reports on a status read (0x65), and answers each sealed frame with
 * [command, result (0 done, 1 refused), 0, status (1 open, 0 shut), power] sealed the same way.
 */
package com.milalia.devices;

import com.ixvodor.ixvodor_lock_service.Data.LockData;

import java.util.Arrays;
import java.util.function.Consumer;

public class Padlock {
    private static final LockData CODEC = new LockData();

    private final byte[] key;
    private final byte[] nonce;
    private final byte[] password;
    private final Consumer<byte[]> reply;
    public volatile boolean open;
    public volatile int power = 87;

    /** The MAC and key as colon / plain hex, the password as the hex the page types. */
    public Padlock(String mac, String keyHex, String passwordHex, Consumer<byte[]> reply) {
        this.key = hex(keyHex);
        this.nonce = hex(mac.replace(":", ""));
        this.password = hex(passwordHex);
        this.reply = reply;
    }

    /** One 20-byte frame from the app. */
    public void receive(byte[] frame) {
        if (frame[0] == 0x66 && Arrays.equals(Arrays.copyOfRange(frame, 1, 20), new byte[19])) {
            byte[] answer = new byte[20];
            answer[0] = 0x66;
            System.arraycopy(key, 0, answer, 1, 16);
            reply.accept(answer);
            return;
        }
        byte[] block = CODEC.decryptMessage(frame, nonce, key, null);
        if (block == null) {
            return;
        }
        int result = 0;
        if (block[0] == 0x6E) {
            byte[] given = Arrays.copyOfRange(block, 1, 16);
            boolean right = Arrays.equals(given, Arrays.copyOf(password, 15));
            open |= right;
            result = right ? 0 : 1;
        }
        byte[] answer = new byte[16];
        answer[0] = block[0];
        answer[1] = (byte) result;
        answer[3] = (byte) (open ? 1 : 0);
        answer[4] = (byte) power;
        reply.accept(CODEC.encryptMessage(answer, nonce, key, null));
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
