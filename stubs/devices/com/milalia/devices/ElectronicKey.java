/*
 * Stand-in for a BLE electronic key (KY53E or KY53N by its advertised name) on service abf0
 * (the app writes abf1, the key notifies abf2). Frames are 0x71 (plain) or 0x73 (encrypted):
 * header, big-endian total length, command, payload, XOR LRC. Encrypted payloads use the key's
 * 16-byte secret (AES-128, or SM4 when its encrypt mode is 2), whole 16-byte blocks; the
 * KY53E A3 command uses the inserted lock's own secret and mode. The key sends heartbeats (lock
 * cylinder 1 while a lock is inserted), answers key info, time, reboot, cache logs, offline
 * authorisations, lock serial/random, A3/A5 open and close with the lock's password (a wrong one
 * or a wrong secret is refused), lock state, firmware and protocol version, and OTA.
 */
package com.milalia.devices;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Plays the key's side of the link: onWrite gathers the app's writes into one frame, starting over
 * whenever a write begins with 0x71 or 0x73, waiting until the declared length has arrived and
 * dropping frames whose LRC fails, then hands the command byte and payload to command. Each
 * handler reads or changes the public fields, which callers also set directly or through insert,
 * pullOut and addLog. Replies go through send, which frames the payload and passes it to
 * notifyApp, so they are lost while notifications are off. Unknown commands, and lock commands
 * with no lock inserted, get no reply.
 */
public class ElectronicKey extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("0000abf0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000abf1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000abf2-0000-1000-8000-00805f9b34fb");

    /** A lock cylinder the key can be put into. */
    public static class Lock {
        public final String serialNo;
        public final byte[] mac;
        public final String password;
        public final String smSecret;
        public final int encryptMode;
        public final byte[] random = {0x1A, 0x2B, 0x3C, 0x4D};
        public boolean open;
        public int closeThresholdMv = 1200;

        public Lock(String serialNo, byte[] mac, String password, String smSecret, int encryptMode) {
            this.serialNo = serialNo;
            this.mac = mac;
            this.password = password;
            this.smSecret = smSecret;
            this.encryptMode = encryptMode;
        }
    }

    public final String secret;
    public final int encryptMode;
    public int battery = 87;
    public long timeSec = 1_700_000_000L;
    public int reboots;
    public Lock lock;
    /** Each log: 60-byte node (uid, kid, lid, timestamp, action, nid). */
    public final List<byte[]> logs = new ArrayList<>();
    /** Offline authorisations by nid: the 96-byte records as sent. */
    public final Map<Integer, byte[]> auths = new LinkedHashMap<>();
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public boolean otaMode;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    public ElectronicKey(String address, String name, String secret, int encryptMode) {
        super(address, name, service(SERVICE, WRITE, NOTIFY));
        this.secret = secret;
        this.encryptMode = encryptMode;
    }

    private boolean ky53e() {
        return name.toUpperCase().contains("KY53E");
    }

    /** The person puts the key into a lock; the key reports it in a heartbeat. */
    public void insert(Lock inserted) {
        lock = inserted;
        heartbeat();
    }

    public void pullOut() {
        lock = null;
        heartbeat();
    }

    /** Adds a log record the key holds, as it does after using a lock. */
    public void addLog(String uid, String kid, String lid, int timestamp, int action, int nid) {
        ByteBuffer node = ByteBuffer.allocate(60).put(fixed(uid, 16)).put(fixed(kid, 16)).put(fixed(lid, 16))
                .putInt(timestamp).put((byte) action);
        node.position(56);
        logs.add(node.putInt(nid).array());
    }

    @Override
    protected void onNotificationsOn() {
        heartbeat();
    }

    public void heartbeat() {
        ByteBuffer payload = ByteBuffer.allocate(32).put((byte) battery).put((byte) 0)
                .put((byte) (lock == null ? 0 : 1)).put((byte) (lock != null && lock.open ? 1 : 0));
        payload.put(fixed(lock == null ? "" : lock.serialNo, 12));
        payload.put((byte) 6).put(lock == null ? new byte[6] : lock.mac).put(new byte[2]);
        payload.putInt((int) timeSec).put((byte) encryptMode).put((byte) (lock == null ? 0 : lock.encryptMode)).put((byte) 0);
        send(0x71, 0x01, payload.array());
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] value) {
        if (!WRITE.equals(characteristic)) {
            return;
        }
        if (value.length > 0 && ((value[0] & 0xFF) == 0x71 || (value[0] & 0xFF) == 0x73)) {
            incoming.reset();
        }
        incoming.writeBytes(value);
        byte[] frame = incoming.toByteArray();
        if (frame.length < 5 || frame.length < (((frame[1] & 0xFF) << 8) | (frame[2] & 0xFF))) {
            return;
        }
        incoming.reset();
        byte lrc = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        if (lrc != frame[frame.length - 1]) {
            return;
        }
        command(frame[3] & 0xFF, Arrays.copyOfRange(frame, 4, frame.length - 1));
    }

    private byte[] keyCrypt(boolean encrypt, byte[] data) {
        return crypt(encryptMode, secret, encrypt, data);
    }

    private void replyEncrypted(int cmd, byte[] plain16) {
        send(0x73, cmd, keyCrypt(true, Arrays.copyOf(plain16, (plain16.length + 15) / 16 * 16)));
    }

    private void command(int cmd, byte[] payload) {
        switch (cmd) {
            case 0x02:
                send(0x71, 0x02, ("{\"dname\":\"" + name + "\",\"dtype\":\"" + (ky53e() ? "KY53E" : "KY53N")
                        + "\",\"dhfversion\":\"1.2.0\",\"timezoo\":\"+8\",\"freememory\":2048,\"logesize\":"
                        + logs.size() + ",\"authsize\":" + auths.size() + "}").getBytes(StandardCharsets.UTF_8));
                return;
            case 0x05:
                for (int i = 0; i < logs.size(); i++) {
                    byte[] plain = ByteBuffer.allocate(64).putInt(i + 1).put(logs.get(i)).array();
                    send(0x73, 0x05, concat(new byte[]{0}, keyCrypt(true, plain)));
                }
                send(0x73, 0x05, new byte[]{1});
                return;
            case 0x06:
                reboots++;
                replyEncrypted(0x06, new byte[]{0});
                return;
            case 0x07:
                timeSec = ByteBuffer.wrap(keyCrypt(false, payload)).getInt() & 0xFFFFFFFFL;
                replyEncrypted(0x07, ByteBuffer.allocate(5).put((byte) 0).putInt((int) timeSec).array());
                return;
            case 0x08:
                logs.clear();
                replyEncrypted(0x08, new byte[]{0});
                return;
            case 0x09: {
                byte[] record = keyCrypt(false, payload);
                int nid = ByteBuffer.wrap(record, 72, 4).getInt();
                boolean stored = record.length == 96 && nid != 0;
                if (stored) {
                    auths.put(nid, record);
                }
                replyEncrypted(0x09, new byte[]{(byte) (stored ? 0 : 1)});
                return;
            }
            case 0x0A:
                manageAuth(keyCrypt(false, payload));
                return;
            case 0x10:
                otaMode = keyCrypt(false, payload).length == 16;
                firmware.reset();
                replyEncrypted(0x10, new byte[]{(byte) (otaMode ? 0 : 1)});
                return;
            case 0x11: {
                ByteBuffer packet = ByteBuffer.wrap(payload);
                int index = packet.getInt();
                int total = packet.getInt();
                int length = (payload[8] & 0xFF) | ((payload[9] & 0xFF) << 8);
                boolean ok = otaMode && length <= payload.length - 10;
                if (ok) {
                    firmware.write(payload, 10, length);
                    otaMode = index < total;
                }
                replyEncrypted(0x11, ByteBuffer.allocate(5).put((byte) (ok ? 0 : 1)).putInt(index).array());
                return;
            }
            case 0xA1:
                if (lock != null) {
                    send(0x71, 0xA1, concat(fixed(lock.serialNo, 12), lock.random));
                }
                return;
            case 0xA3:
                a3(payload);
                return;
            case 0xA5:
                a5(keyCrypt(false, payload));
                return;
            case 0xA4:
            case 0xA7:
                if (lock != null) {
                    lockState(cmd);
                }
                return;
            case 0xA6:
                if (lock != null) {
                    byte[] version = new byte[48];
                    System.arraycopy("20240301".getBytes(StandardCharsets.US_ASCII), 0, version, 0, 8);
                    System.arraycopy("V2.1.0_B003".getBytes(StandardCharsets.US_ASCII), 0, version, 16, 11);
                    System.arraycopy("HW01".getBytes(StandardCharsets.US_ASCII), 0, version, 32, 4);
                    send(0x71, 0xA6, version);
                }
                return;
            case 0xA9:
                if (lock != null) {
                    send(0x71, 0xA9, new byte[]{0, (byte) (ky53e() ? 1 : 2), 16, 2, 1, 0});
                }
                return;
            default:
        }
    }

    private void manageAuth(byte[] request) {
        int op = request[0];
        int nid = ByteBuffer.wrap(request, 1, 4).getInt();
        if (op == 2) {
            int index = 0;
            for (byte[] record : auths.values()) {
                replyEncrypted(0x0A, concat(header(0, 2, ++index, auths.size()), record));
            }
            replyEncrypted(0x0A, header(1, 2, index, auths.size()));
            return;
        }
        if (op == 1) {
            byte[] record = auths.get(nid);
            replyEncrypted(0x0A, record == null ? header(1, 1, 0, auths.size()) : concat(header(0, 1, 1, auths.size()), record));
        } else if (op == 3) {
            replyEncrypted(0x0A, header(auths.remove(nid) == null ? 1 : 0, 3, 0, auths.size()));
        } else if (op == 4) {
            auths.clear();
            replyEncrypted(0x0A, header(0, 4, 0, 0));
        }
    }

    private static byte[] header(int status, int op, int current, int total) {
        return ByteBuffer.allocate(16).put((byte) status).put((byte) op).putShort((short) current).putShort((short) total).array();
    }

    /** KY53E: [0..3] lock random, [4..7] password, [8] action 03/0C/11, [9..10] threshold; lock's key. */
    private void a3(byte[] payload) {
        if (lock == null) {
            return;
        }
        byte[] plain = crypt(lock.encryptMode, lock.smSecret, false, payload);
        byte[] password = hexBytes(lock.password);
        int action = plain.length == 16 ? plain[8] & 0xFF : 0;
        boolean ok = plain.length == 16 && Arrays.equals(Arrays.copyOf(plain, 4), lock.random)
                && Arrays.equals(Arrays.copyOfRange(plain, 4, 8), Arrays.copyOf(password, 4))
                && (action == 0x03 || action == 0x0C || action == 0x11);
        if (ok && action == 0x11) {
            lock.closeThresholdMv = ((plain[9] & 0xFF) << 8) | (plain[10] & 0xFF);
        } else if (ok) {
            lock.open = action == 0x03;
        }
        byte[] reply = new byte[16];
        reply[0] = (byte) (ok ? 0 : 1);
        reply[7] = (byte) (ok ? action : 0);
        send(0x73, 0xA3, crypt(lock.encryptMode, lock.smSecret, true, reply));
    }

    /** KY53N: [0] 00 open / FF close, [1..15] password bytes; the key's own key. */
    private void a5(byte[] plain) {
        if (lock == null) {
            return;
        }
        byte[] password = hexBytes(lock.password);
        boolean ok = plain.length == 16 && password.length <= 15
                && Arrays.equals(Arrays.copyOfRange(plain, 1, 16), Arrays.copyOf(password, 15))
                && (plain[0] == 0 || plain[0] == (byte) 0xFF);
        if (ok) {
            lock.open = plain[0] == 0;
        }
        replyEncrypted(0xA5, new byte[]{(byte) (ok ? 0 : 1)});
    }

    private void lockState(int cmd) {
        if (cmd == 0xA7) {
            send(0x71, 0xA7, new byte[]{(byte) 0xE4, 0x0C, (byte) (lock.open ? 1 : 0), 25});
            return;
        }
        ByteBuffer state = ByteBuffer.allocate(18).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0).put((byte) (lock.open ? 1 : 0)).put((byte) 25).put((byte) 1).put((byte) (lock.open ? 1 : 0))
                .put((byte) 1).put((byte) 1).put((byte) 1)
                .putShort((short) 3300).putShort((short) lock.closeThresholdMv).putShort((short) (lock.open ? 300 : 2000))
                .putShort((short) lock.closeThresholdMv).putShort((short) 2000);
        send(0x71, 0xA4, state.array());
    }

    private void send(int header, int cmd, byte[] payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) header;
        frame[1] = (byte) (frame.length >> 8);
        frame[2] = (byte) frame.length;
        frame[3] = (byte) cmd;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        for (int i = 0; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        notifyApp(SERVICE, NOTIFY, frame);
    }

    static byte[] crypt(int mode, String hexKey, boolean encrypt, byte[] data) {
        byte[] key = hexBytes(hexKey);
        if (key.length != 16 || data.length == 0 || data.length % 16 != 0) {
            return new byte[0];
        }
        BlockCipher engine = mode == 2 ? new SM4Engine() : new AESEngine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[data.length];
        for (int offset = 0; offset < data.length; offset += 16) {
            engine.processBlock(data, offset, out, offset);
        }
        return out;
    }

    static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] fixed(String text, int length) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), length);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
