/*
 * Stand-in for the KeRuiAiTe BLE locks (service ff00: the app writes ff01, the lock notifies ff02).
 * Named MJSJG...: answers the FA FB open frame with 0x01 when its MAC and CRC are right, else
 * 0x00. Named HNTT...: speaks the HNTT TLV frames in 20-byte packets with DES under its root,
 * initial and communication keys: lock info (1), install (2), open/close with a digital key (3),
 * a pushed log after each open (4), detail (8), time (9) and the key negotiation (0x14-0x17);
 * a wrong key or digital key is refused.
 */
package com.milalia.devices;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class KeRuiAiTeLock extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    public final long lockId;
    public String rootKey = "TTMJ_123";
    public String initialKey = "TTMJ_321";
    public boolean installed;
    public boolean latchOpen;
    public int vendorId = 0x21;
    public int hardwareVersion = 0x0102;
    public int softwareVersion = 0x0304;
    public String clock;
    public int opens;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private byte[] appRandom;
    private byte[] lockRandom;
    private byte[] communicationKey;
    private int logId;

    public KeRuiAiTeLock(String address, String name, long lockId) {
        super(address, name, service(SERVICE, WRITE, NOTIFY));
        this.lockId = lockId;
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            return;
        }
        if (name.startsWith("MJSJG")) {
            mjsjg(value);
        } else {
            hnttPacket(value);
        }
    }

    // ---- MJSJG ----

    private void mjsjg(byte[] value) {
        if ((value[0] & 0xFF) == 0xFA) {
            incoming.reset();
        }
        incoming.writeBytes(value);
        byte[] frame = incoming.toByteArray();
        if (frame.length < 5 || frame.length < 5 + (((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF))) {
            return;
        }
        incoming.reset();
        int bodyLength = (((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF)) - 2;
        byte[] body = Arrays.copyOfRange(frame, 5, 5 + bodyLength);
        // body: 7E 01 05 seq(2) mac(6) 44 11 00 time(6) FF crc(2) 7E
        byte[] text = Arrays.copyOfRange(body, 0, body.length - 3);
        String hex = hex(text);
        int crc = ((body[body.length - 3] & 0xFF) << 8) | (body[body.length - 2] & 0xFF);
        boolean macRight = hex.substring(10, 22).equals(address.replace(":", "").toUpperCase(Locale.ROOT));
        boolean ok = macRight && crc == crc16(Arrays.copyOfRange(text, 1, text.length)) && hex.startsWith("4411", 22);
        if (ok) {
            latchOpen = true;
            opens++;
        }
        notifyApp(SERVICE, NOTIFY, new byte[]{(byte) 0xFA, (byte) 0xFB, 0x02, 0x00, 0x03, (byte) (ok ? 0x01 : 0x00), 0x00, 0x00});
    }

    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    // ---- HNTT ----

    private void hnttPacket(byte[] packet) {
        if (packet[0] == 1) {
            incoming.reset();
        }
        incoming.write(packet, 1, packet.length - 1);
        byte[] data = incoming.toByteArray();
        if (data.length < 3) {
            return;
        }
        int length = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        if (data.length < 4 + length) {
            return;
        }
        incoming.reset();
        byte[] v = Arrays.copyOfRange(data, 3, 3 + length);
        byte check = 0;
        for (byte b : v) {
            check ^= b;
        }
        if (check == data[3 + length]) {
            command(data[0] & 0xFF, v);
        }
    }

    private void command(int cmd, byte[] v) {
        byte[] root = key(rootKey);
        byte[] initial = key(initialKey);
        switch (cmd) {
            case 0x01: {
                if (!Arrays.equals(des(false, v, root), new byte[8])) {
                    send(0x01, new byte[0]);
                    return;
                }
                ByteBuffer info = ByteBuffer.allocate(24).putLong(lockId)
                        .put((byte) ((latchOpen ? 0x10 : 0x00) | 0x01)).put((byte) (installed ? 1 : 0))
                        .put(now().getBytes(StandardCharsets.US_ASCII));
                send(0x01, des(true, info.array(), root));
                return;
            }
            case 0x02: {
                byte[] plain = des(false, v, root);
                byte status;
                if (plain.length < 8) {
                    status = 0x00;
                } else if (installed) {
                    status = 0x02;
                } else {
                    initialKey = new String(Arrays.copyOf(plain, 8), StandardCharsets.UTF_8).replace("\0", "");
                    installed = true;
                    status = 0x01;
                }
                send(0x02, des(true, new byte[]{status}, root));
                return;
            }
            case 0x08: {
                send(0x08, ByteBuffer.allocate(14).putLong(lockId).put((byte) vendorId)
                        .putShort((short) hardwareVersion).putShort((short) softwareVersion).put((byte) 1).array());
                return;
            }
            case 0x09: {
                if (communicationKey == null) {
                    return;
                }
                String time = new String(des(false, v, communicationKey), StandardCharsets.US_ASCII).trim();
                boolean ok = time.matches("\\d{14}");
                if (ok) {
                    clock = time;
                }
                send(0x09, des(true, new byte[]{(byte) (ok ? 0x01 : 0x00)}, communicationKey));
                return;
            }
            case 0x03:
                openOrClose(v, initial);
                return;
            case 0x14:
                appRandom = des(false, v, initial);
                lockRandom = new byte[8];
                new SecureRandom().nextBytes(lockRandom);
                communicationKey = null;
                send(0x15, des(true, concat(appRandom, lockRandom), initial));
                return;
            case 0x16: {
                if (lockRandom == null || !Arrays.equals(des(false, v, initial), lockRandom)) {
                    send(0x17, new byte[0]);
                    return;
                }
                byte[] mixed = new byte[8];
                for (int i = 0; i < 8; i++) {
                    mixed[i] = (byte) (appRandom[i] ^ lockRandom[i]);
                }
                communicationKey = des(true, mixed, root);
                send(0x17, des(true, appRandom, communicationKey));
                return;
            }
            default:
                // 0x04 is the app's log acknowledgement: nothing to answer
        }
    }

    private void openOrClose(byte[] v, byte[] initial) {
        if (communicationKey == null) {
            return;
        }
        byte[] plain = des(false, v, communicationKey);
        boolean ok = false;
        int userId = 0;
        int operation = plain.length >= 61 ? plain[60] : 0;
        if (plain.length >= 61) {
            ByteBuffer record = ByteBuffer.wrap(des(false, Arrays.copyOf(plain, 56), initial));
            int keyUser = record.getInt();
            long keyLock = record.getLong();
            byte[] times = new byte[42];
            record.get(times);
            String text = new String(times, StandardCharsets.US_ASCII);
            String start = text.substring(0, 14);
            String end = text.substring(14, 28);
            userId = ByteBuffer.wrap(plain, 56, 4).getInt();
            String now = clock != null ? clock : now();
            ok = keyUser == userId && keyLock == lockId && start.matches("\\d{14}")
                    && now.compareTo(start) >= 0 && now.compareTo(end) <= 0 && (operation == 1 || operation == 2);
        }
        if (ok) {
            latchOpen = operation == 1;
            if (latchOpen) {
                opens++;
            }
        }
        send(0x03, new byte[]{(byte) (ok ? 0x01 : 0x00)});
        if (ok && latchOpen) {
            ByteBuffer log = ByteBuffer.allocate(32).putInt(++logId).put(now().getBytes(StandardCharsets.US_ASCII))
                    .put((byte) 1).put((byte) 1).putInt(userId).putLong(lockId);
            send(0x04, des(true, log.array(), communicationKey));
        }
    }

    private void send(int cmd, byte[] v) {
        byte check = 0;
        for (byte b : v) {
            check ^= b;
        }
        byte[] frame = ByteBuffer.allocate(4 + v.length).put((byte) cmd).putShort((short) v.length).put(v).put(check).array();
        if (frame.length < 20) {
            notifyApp(SERVICE, NOTIFY, frame);
            return;
        }
        for (int offset = 0, seq = 1; offset < frame.length; offset += 19, seq++) {
            byte[] packet = new byte[20];
            packet[0] = (byte) seq;
            System.arraycopy(frame, offset, packet, 1, Math.min(19, frame.length - offset));
            notifyApp(SERVICE, NOTIFY, packet);
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
    }

    private static byte[] key(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), 8);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /** DES/ECB with zero padding to whole blocks; empty when the input is empty. */
    static byte[] des(boolean encrypt, byte[] data, byte[] key) {
        if (data.length == 0) {
            return new byte[0];
        }
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
