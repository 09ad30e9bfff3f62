/*
 * Stand-in for the nfcstd20 NfcA padlock (pages as nfcstd10: command 0xF8, parameter 0xF9, state
 * 0xED, result 0xC1, challenge 0x08). The app sends F8 03 07, its 4-byte code to F9 and the end
 * mark 0xFF; on the right code the lock turns "done" (0x29) and holds a fresh challenge on page 8
 * (a wrong code leaves it "ready", 0x21). The challenge written back (F8 01 09, F9, FF) charges
 * it: result A1. Each operation (F8 op) then needs the challenge in F9, maybe a payload in a
 * second F9, and FF: open A3 A4 (A3 A6 already open), close A3 A4 (A3 A5 already closed),
 * status 53 AD / 63 9D, parameters (written rotate, constraint, standstill) A3 A4 00 00 / read
 * [standstill, rotate, constraint, sum], version
 * its 12-character text, new key and save key A3 A4.
 */
package com.milalia.devices;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class Nfcstd20Lock extends TappableTag {
    public String code;
    public boolean open;
    public int[] parameters = {3, 5, 8};
    private byte[] challenge;
    private boolean charged;
    private int operation;
    private final byte[][] f9 = new byte[2][];
    private int f9Writes;
    private byte[] result = new byte[16];
    private boolean done;
    private int busyReads;

    public Nfcstd20Lock(byte[] uid, String code) {
        super(uid, false);
        this.code = code;
    }

    @Override
    protected byte[] respond(byte[] frame) {
        int op = frame[0] & 0xFF;
        if (op == 0x30) {
            int page = frame[1] & 0xFF;
            if (page == 0xED) {
                byte[] state = new byte[16];
                state[2] = (byte) (busyReads > 0 ? 0x25 : done ? 0x29 : 0x21);
                busyReads = Math.max(0, busyReads - 1);
                return state;
            }
            done &= busyReads > 0;
            if (page == 0x08) {
                return Arrays.copyOf(challenge == null ? new byte[4] : challenge, 16);
            }
            return page == 0xC1 ? result.clone() : new byte[16];
        }
        if (op != 0xA2) {
            return new byte[]{0x04};
        }
        int page = frame[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(frame, 2, 6);
        if (page == 0xF8) {
            operation = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
            f9Writes = 0;
        } else if (page == 0xF9 && f9Writes < 2) {
            f9[f9Writes++] = data;
        } else if (page == 0xFF) {
            execute();
        }
        return new byte[]{0x0A};
    }

    private void execute() {
        boolean codeRight = f9Writes > 0 && Arrays.equals(f9[0], Padlock.hex(code));
        boolean challengeRight = f9Writes > 0 && challenge != null && Arrays.equals(f9[0], challenge);
        result = new byte[16];
        if (operation == 0x0307) {
            charged = false;
            if (!codeRight) {
                return;
            }
            challenge = new byte[4];
            new SecureRandom().nextBytes(challenge);
        } else if (operation == 0x0109) {
            if (!challengeRight) {
                return;
            }
            charged = true;
            result[1] = (byte) 0xA1;
        } else if (!charged || !challengeRight) {
            return;
        } else {
            operate(f9Writes > 1 ? f9[1] : null);
        }
        busyReads = 2;
        done = true;
    }

    private void operate(byte[] payload) {
        switch (operation) {
            case 0x35CB:
                answer(open ? 0xA6 : 0xA4);
                open = true;
                break;
            case 0x738D:
                answer(open ? 0xA4 : 0xA5);
                open = false;
                break;
            case 0xA55B:
                parameters = new int[]{payload[2] & 0xFF, payload[0] & 0xFF, payload[1] & 0xFF};
                answer(0xA4);
                break;
            case 0xA65A:
                for (int i = 0; i < 3; i++) {
                    result[i] = (byte) parameters[i];
                }
                result[3] = (byte) (parameters[0] + parameters[1] + parameters[2]);
                break;
            case 0xA45C:
                result = Arrays.copyOf("NFC20-V1.0.4".getBytes(StandardCharsets.US_ASCII), 16);
                break;
            case 0xA75D:
                if (payload != null) {
                    code = String.format("%02X%02X%02X%02X", payload[0], payload[1], payload[2], payload[3]);
                }
                answer(0xA4);
                break;
            default:
                result[0] = (byte) (open ? 0x53 : 0x63);
                result[1] = (byte) (open ? 0xAD : 0x9D);
                result[4] = 1;
        }
    }

    private void answer(int second) {
        result[0] = (byte) 0xA3;
        result[1] = (byte) second;
    }
}
