/*
 * Stand-in for the BLE card reader (service abf0: the app writes abf1, the reader notifies abf2).
 * Frames are 70 | total length (2, high first) | type | body | checksum (low byte of the sum).
 * It answers 0x20 with its battery (mV little-endian, percent) and "v<hardware>v<software>";
 * while the app's card search (0x21 [on][interval, 2 bytes][protocol]) is on it reports the lock
 * card on it (state, protocol, MIFARE type, uid) or no card; it keeps the protocol last set (0 any,
 * 1 ISO 14443A, 3 ISO 15693) and finds only cards of that protocol. 0x22 [index][tag command] is
 * passed to the found card and answered 0x22 [status 0][index][the card's reply]. The card is a
 * phone-NFC lock tag stand-in.
 */
package com.milalia.devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

public class BleCardReader extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");

    public int batteryMv = 3900;
    public int batteryPercent = 82;
    public boolean searching;
    private int protocol;
    private NfcLockTag card;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    public BleCardReader(String address, String name) {
        super(address, name, service(SERVICE, WRITE, NOTIFY));
    }

    /** The person lays a lock card on the reader (null: takes it off). */
    public void place(NfcLockTag lockCard) {
        card = lockCard;
        if (card != null) {
            card.tap();
        }
        if (searching) {
            reportCard();
        }
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] value) {
        if ((value[0] & 0xFF) == 0x70) {
            incoming.reset();
        }
        incoming.writeBytes(value);
        byte[] frame = incoming.toByteArray();
        if (frame.length < 5 || frame.length < (((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF))) {
            return;
        }
        incoming.reset();
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        if ((byte) sum != frame[frame.length - 1]) {
            return;
        }
        byte[] body = Arrays.copyOfRange(frame, 4, frame.length - 1);
        switch (frame[3] & 0xFF) {
            case 0x20: {
                byte[] version = "v1.0v2.1".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                byte[] answer = new byte[3 + version.length];
                answer[0] = (byte) batteryMv;
                answer[1] = (byte) (batteryMv >> 8);
                answer[2] = (byte) batteryPercent;
                System.arraycopy(version, 0, answer, 3, version.length);
                send(0x20, answer);
                return;
            }
            case 0x21:
                searching = body.length > 0 && body[0] == 1;
                if (body.length > 3) {
                    protocol = body[3];
                }
                if (searching) {
                    reportCard();
                }
                return;
            case 0x22: {
                byte index = body[0];
                NfcLockTag found = found();
                byte[] reply = found == null ? null : found.respond(Arrays.copyOfRange(body, 1, body.length));
                byte[] answer = new byte[2 + (reply == null ? 0 : reply.length)];
                answer[0] = (byte) (reply == null ? 0x01 : 0x00);
                answer[1] = index;
                if (reply != null) {
                    System.arraycopy(reply, 0, answer, 2, reply.length);
                }
                send(0x22, answer);
                return;
            }
            default:
        }
    }

    /** The card on the reader when it is of the protocol set, else null. */
    private NfcLockTag found() {
        return card != null && (protocol == 0 || protocol == protocolOf(card)) ? card : null;
    }

    private static int protocolOf(NfcLockTag lockCard) {
        return lockCard.nfcV ? 3 : 1;
    }

    private void reportCard() {
        NfcLockTag found = found();
        if (found == null) {
            send(0x21, new byte[]{0, (byte) protocol, 0, 0});
            return;
        }
        byte[] answer = new byte[4 + found.uid.length];
        answer[0] = 1;
        answer[1] = (byte) protocolOf(found);
        answer[2] = 0;
        answer[3] = (byte) found.uid.length;
        System.arraycopy(found.uid, 0, answer, 4, found.uid.length);
        send(0x21, answer);
    }

    private void send(int type, byte[] body) {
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
        notifyApp(SERVICE, NOTIFY, frame);
    }
}
