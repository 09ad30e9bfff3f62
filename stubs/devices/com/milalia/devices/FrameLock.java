/*
 * The lock behind the 0x66 frames, shared by the BLE and USB lock stand-ins:
 * 66 | data length | checksum (2, CRC-16/MODBUS low byte first) | command | package | data | 86.
 * It answers idle time read/write (01/02), unlock count (05), battery (06, low byte first),
 * status (07, bit4 = open), serial (0B), password (0C), MAC (0D), birth date (0E), firmware and
 * hardware version (0F/10), open (11) and close (16) with its password (a wrong one is refused,
 * closing a closed lock answers 2), reset (12) and sleep (13), and reports each open or close on
 * its own with a 0x6F frame. Frames out go to the link that carries the lock.
 */
package com.milalia.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

public class FrameLock {
    public final String serialNo;
    public final String password;
    public boolean open;
    public int idleTime = 30;
    public int unlockCount = 5;
    public int batteryMv = 3650;
    public int resets;
    public boolean asleep;
    /** Acknowledgements of its reports whose checksum holds. */
    public int acks;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final Consumer<byte[]> link;

    public FrameLock(String serialNo, String password, Consumer<byte[]> link) {
        this.serialNo = serialNo;
        this.password = password;
        this.link = link;
    }

    /** Bytes the app sent, in any pieces. */
    public void receive(byte[] value) {
        if ((value[0] & 0xFF) == 0x66) {
            incoming.reset();
        }
        incoming.writeBytes(value);
        byte[] frame = incoming.toByteArray();
        if (frame.length >= 7 && (frame[5] & 0xFF) == 0x6F) {
            incoming.reset(); // the app's acknowledgement of a report
            byte[] unsealed = frame.clone();
            unsealed[2] = unsealed[3] = 0;
            int crc = crc(unsealed);
            acks += frame[2] == (byte) crc && frame[3] == (byte) (crc >> 8) ? 1 : 0;
            return;
        }
        if (frame.length < 7 || frame.length < (frame[1] & 0xFF) + 7) {
            return;
        }
        incoming.reset();
        int cmd = frame[4] & 0x3F;
        byte[] data = Arrays.copyOfRange(frame, 6, (frame[1] & 0xFF) + 6);
        byte[] reply = answer(cmd, data);
        if (reply != null) {
            link.accept(frame(cmd, frame[5], reply));
        }
    }

    private byte[] answer(int cmd, byte[] data) {
        boolean passwordRight = hex(data).equalsIgnoreCase(password);
        switch (cmd) {
            case 0x01:
                return new byte[]{(byte) (idleTime >> 8), (byte) idleTime};
            case 0x02:
                idleTime = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                return new byte[]{0};
            case 0x05:
                return new byte[]{(byte) (unlockCount >> 8), (byte) unlockCount};
            case 0x06:
                return new byte[]{(byte) batteryMv, (byte) (batteryMv >> 8)};
            case 0x07:
                return new byte[]{(byte) ((open ? 0x10 : 0) | 0x08)};
            case 0x0B:
                return serialNo.getBytes(StandardCharsets.US_ASCII);
            case 0x0C:
                return hexBytes(password);
            case 0x0D:
                return new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
            case 0x0E:
                return "20240315".getBytes(StandardCharsets.US_ASCII);
            case 0x0F:
                return "FW2.0.1".getBytes(StandardCharsets.US_ASCII);
            case 0x10:
                return "HW1.1".getBytes(StandardCharsets.US_ASCII);
            case 0x11:
                if (passwordRight) {
                    open = true;
                    unlockCount++;
                    report();
                }
                return new byte[]{(byte) (passwordRight ? 0 : 1)};
            case 0x16:
                if (!passwordRight) {
                    return new byte[]{1};
                }
                if (!open) {
                    return new byte[]{2};
                }
                open = false;
                report();
                return new byte[]{0};
            case 0x12:
                resets++;
                return new byte[]{0};
            case 0x13:
                asleep = true;
                return new byte[]{0};
            default:
                return null;
        }
    }

    /** The lock tells the app on its own that it opened or closed. */
    private void report() {
        link.accept(frame(0x30, (byte) 0x6F, new byte[]{(byte) (open ? 0x10 : 0)}));
    }

    static byte[] frame(int cmd, byte pkg, byte[] data) {
        byte[] frame = new byte[data.length + 7];
        frame[0] = 0x66;
        frame[1] = (byte) data.length;
        frame[4] = (byte) cmd;
        frame[5] = pkg;
        System.arraycopy(data, 0, frame, 6, data.length);
        frame[frame.length - 1] = (byte) 0x86;
        int crc = crc(frame);
        frame[2] = (byte) crc;
        frame[3] = (byte) (crc >> 8);
        return frame;
    }

    private static int crc(byte[] frame) {
        int crc = 0xFFFF;
        for (byte b : frame) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
