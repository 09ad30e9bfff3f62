/*
 * Frames for the BLE card reader: 0x70, total length (2 bytes, high first), type, body, and a
 * checksum byte (low byte of the sum of all bytes before it). Types: 0x20 reader status, 0x21 card
 * search [on, interval ms (2), protocol], 0x22 a tag command [package index, command bytes]; the
 * reader answers each with a frame of the same type.
 */
package com.milalia.lock_2.lock.reader.utils;

public class ReaderWriteCmdUtils {
    private static final int TYPE_STATUS = 0x20;
    private static final int TYPE_SEARCH_CARD = 0x21;
    private static final int TYPE_OPERATION = 0x22;

    public static byte[] getBleReaderWriterStatusCmd() {
        return frame(TYPE_STATUS, new byte[0]);
    }

    public static byte[] getSearchCardWithTimeCmd(boolean on, int intervalMs, int protocolValue) {
        return frame(TYPE_SEARCH_CARD, new byte[]{(byte) (on ? 1 : 0), (byte) (intervalMs >> 8), (byte) intervalMs,
                (byte) protocolValue});
    }

    public static byte[] getOperationLockCmd(byte packageIndex, byte[] nfcCmd) {
        byte[] command = nfcCmd == null ? new byte[0] : nfcCmd;
        byte[] body = new byte[command.length + 1];
        body[0] = packageIndex;
        System.arraycopy(command, 0, body, 1, command.length);
        return frame(TYPE_OPERATION, body);
    }

    private static byte[] frame(int type, byte[] body) {
        byte[] frame = new byte[body.length + 5];
        frame[0] = 0x70;
        frame[1] = (byte) (frame.length >> 8);
        frame[2] = (byte) frame.length;
        frame[3] = (byte) type;
        System.arraycopy(body, 0, frame, 4, body.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }
}
