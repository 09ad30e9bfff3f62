/*
 * Stand-in for the BLE-NFC card reader that the reader SDK stand-in (com.dk.bleNfc) drives: it
 * advertises the 01 7f 54 50 manufacturer record, answers on service fff0 (the app writes fff2,
 * the reader notifies fff1) from its own radio thread, reports its battery and serial number,
 * beeps, and while its automatic card search is on reports the lock card laid on it once
 * ([0x80, type 5, uid]) and passes card commands (0x06) to it.
 */
package com.milalia.devices;

import android.os.HandlerThread;

import java.util.Arrays;
import java.util.UUID;

public class BleNfcReader extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    public int batteryMv = 3900;
    public int beeps;
    private volatile boolean searching;
    private volatile NfcLockTag card;
    private volatile boolean reported;

    public BleNfcReader(String address, String name) {
        super(radio(), address, name, service(SERVICE, WRITE, NOTIFY));
    }

    private static android.os.Looper radio() {
        HandlerThread thread = new HandlerThread("reader radio");
        thread.setDaemon(true);
        thread.start();
        return thread.getLooper();
    }

    @Override
    protected byte[] advertData() {
        return new byte[]{5, (byte) 0xFF, 0x01, 0x7F, 0x54, 0x50};
    }

    /** The person lays a lock card on the reader (null: takes it off). */
    public void place(NfcLockTag lockCard) {
        card = lockCard;
        reported = false;
        reportCard();
    }

    private void reportCard() {
        NfcLockTag onReader = card;
        if (searching && onReader != null && !reported) {
            reported = true;
            byte[] found = new byte[2 + onReader.uid.length];
            found[0] = (byte) 0x80;
            found[1] = 5;
            System.arraycopy(onReader.uid, 0, found, 2, onReader.uid.length);
            notifyApp(SERVICE, NOTIFY, found);
        }
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] request) {
        int code = request[0];
        switch (code) {
            case 0x01:
                notifyApp(SERVICE, NOTIFY, new byte[]{1, (byte) (batteryMv >> 8), (byte) batteryMv});
                break;
            case 0x02:
                notifyApp(SERVICE, NOTIFY, new byte[]{2, 0x20, 0x23, 0x05, 0x17});
                break;
            case 0x03:
                searching = true;
                notifyApp(SERVICE, NOTIFY, new byte[]{3, 0});
                reportCard();
                break;
            case 0x04:
                searching = false;
                notifyApp(SERVICE, NOTIFY, new byte[]{4, 0});
                break;
            case 0x05:
                beeps += request[3];
                notifyApp(SERVICE, NOTIFY, new byte[]{5, 0});
                break;
            default:
                NfcLockTag onReader = card;
                byte[] reply = onReader == null ? null : onReader.respond(Arrays.copyOfRange(request, 1, request.length));
                byte[] answer = new byte[2 + (reply == null ? 0 : reply.length)];
                answer[0] = 6;
                answer[1] = (byte) (reply == null ? 1 : 0);
                if (reply != null) {
                    System.arraycopy(reply, 0, answer, 2, reply.length);
                }
                notifyApp(SERVICE, NOTIFY, answer);
        }
    }
}
