/*
 * Stand-in for the AX 4G lock (named LOCK-..., service fff0: the app writes fff6, the lock
 * notifies fff7). Frames are 78 68 6B 79 | command | data | 77 88 55 AA; each answer's command is
 * the request's plus one. It answers its lock id (01), open with its id and 8-byte password (03:
 * 0 opened, 2 wrong password), its password (10), version (14), battery (16), status (18), and
 * keeps the server address (30/32: IPv4 + port) and APN settings (34/36: seven 32-byte fields).
 */
package com.milalia.devices;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class AxLock extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    private static final byte[] HEAD = {0x78, 0x68, 0x6B, 0x79};
    private static final byte[] TAIL = {0x77, (byte) 0x88, 0x55, (byte) 0xAA};

    public final long lockId;
    public final byte[] password;
    public boolean open;
    public int battery = 76;
    public byte[] server = {10, 0, 0, 1, 0, 0, 0x1F, (byte) 0x90};
    public byte[] apn = new byte[7 * 32];

    public AxLock(String address, String name, long lockId, byte[] password) {
        super(address, name, service(SERVICE, WRITE, NOTIFY));
        this.lockId = lockId;
        this.password = password;
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] value) {
        if (value.length < 9 || !Arrays.equals(Arrays.copyOf(value, 4), HEAD)) {
            return;
        }
        int cmd = value[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(value, 5, value.length - 4);
        byte[] answer;
        switch (cmd) {
            case 0x01:
                answer = ByteBuffer.allocate(4).putInt((int) lockId).array();
                break;
            case 0x03: {
                boolean right = ByteBuffer.wrap(data).getInt() == (int) lockId
                        && Arrays.equals(Arrays.copyOfRange(data, 4, 12), password);
                open |= right;
                answer = new byte[]{(byte) (right ? 0 : 2)};
                break;
            }
            case 0x10:
                answer = password;
                break;
            case 0x14:
                answer = new byte[]{1, 4, 0, 7};
                break;
            case 0x16:
                answer = new byte[]{(byte) battery};
                break;
            case 0x18:
                answer = new byte[]{(byte) (open ? 1 : 0)};
                break;
            case 0x30:
                server = Arrays.copyOf(data, 8);
                answer = server;
                break;
            case 0x32:
                answer = server;
                break;
            case 0x34:
                apn = Arrays.copyOf(data, 7 * 32);
                answer = apn;
                break;
            case 0x36:
                answer = apn;
                break;
            default:
                return;
        }
        notifyApp(SERVICE, NOTIFY, ByteBuffer.allocate(9 + answer.length).put(HEAD).put((byte) (cmd + 1))
                .put(answer).put(TAIL).array());
    }
}
