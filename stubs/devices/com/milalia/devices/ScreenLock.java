/*
 * Stand-in for the NFC_SCREEN_01 NfcA lock with a screen (state page 0xED, key page 0xF0). The
 * app announces the packet count and key index (A2 F0 A1 n key, then A2 FF); the lock turns
 * "done" (0x29) and page F0 reads A1 5F 00 key for a key index it holds (A1 5F 01 key for another),
 * then it is "ready" (0x21) again, for the packets (A6 F0 FF B1 3C, 60 bytes, index); after the last one it is
 * "done" again, shows the picture, and page F0 reads AA 05 00 key.
 */
package com.milalia.devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ScreenLock extends TappableTag {
    private final int heldKey;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    public byte[] screen;
    private int state = 0x21;
    private int packets;
    private int keyIndex;

    public ScreenLock(byte[] uid, int heldKey) {
        super(uid, false);
        this.heldKey = heldKey;
    }

    @Override
    protected byte[] respond(byte[] frame) {
        int op = frame[0] & 0xFF;
        int page = frame[1] & 0xFF;
        if (op == 0x30 && page == 0xED) {
            byte[] answer = new byte[16];
            answer[2] = (byte) state;
            return answer;
        }
        if (op == 0x30 && page == 0xF0) {
            if (screen != null) {
                return new byte[]{(byte) 0xAA, 0x05, 0, (byte) keyIndex};
            }
            boolean known = keyIndex == heldKey;
            state = 0x21;
            return new byte[]{(byte) 0xA1, 0x5F, (byte) (known ? 0 : 1), (byte) keyIndex};
        }
        if (op == 0xA2 && page == 0xF0 && (frame[2] & 0xFF) == 0xA1) {
            packets = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
            keyIndex = frame[5];
            incoming.reset();
            screen = null;
        } else if (op == 0xA2 && page == 0xFF) {
            state = 0x29;
        } else if (op == 0xA6 && frame.length == 67) {
            incoming.write(frame, 5, 60);
            if (incoming.size() == packets * 60) {
                screen = Arrays.copyOf(incoming.toByteArray(), incoming.size());
                state = 0x29;
            }
        }
        return new byte[]{0x0A};
    }
}
