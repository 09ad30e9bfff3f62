/*
 * Stand-in for the MeiKai NfcA padlock. nfcstd10 locks use the command page 0xF8 (parameters
 * 0xF9), state page 0xED and result page 0xC1; nfcstd23 locks the pages 0x10, 0x11, 0x08 and
 * 0x18. The app authenticates with the 4-byte code (1B, answered 00 00; a wrong code gets a
 * one-byte refusal), waits for the state "ready" (0x21), writes a command and the end mark
 * (page 0xFF), waits for "done" (0x29, after the lock has worked a moment) and reads the result:
 * open 35 CB / close 73 8D answer A3 A4 (done) or A3 A5 (already so); status A3 5D answers
 * 53 AD open or 63 9D closed; version A4 5C its 16-character version; set/read parameters
 * A5 5B / A6 5A; save key A7 5D takes the new code from the parameter page.
 */
package com.milalia.devices;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MeiKaiLock extends TappableTag {
    public final boolean nfcstd23;
    public String code;
    public boolean open;
    public int[] parameters = {3, 5, 8};
    private final int commandPage;
    private final int parameterPage;
    private final int statePage;
    private final int resultPage;
    private boolean authenticated;
    private byte[] command = new byte[2];
    private byte[] parameterBytes = new byte[4];
    private byte[] result = new byte[16];
    private int busyReads;
    private boolean done;

    public MeiKaiLock(byte[] uid, String code, boolean nfcstd23) {
        super(uid, false);
        this.code = code;
        this.nfcstd23 = nfcstd23;
        commandPage = nfcstd23 ? 0x10 : 0xF8;
        parameterPage = nfcstd23 ? 0x11 : 0xF9;
        statePage = nfcstd23 ? 0x08 : 0xED;
        resultPage = nfcstd23 ? 0x18 : 0xC1;
    }

    @Override
    protected byte[] respond(byte[] frame) {
        int op = frame[0] & 0xFF;
        if (op == 0x1B) {
            authenticated = Arrays.equals(Arrays.copyOfRange(frame, 1, 5), hex(code));
            done = false;
            return authenticated ? new byte[]{0, 0} : new byte[]{0x04};
        }
        if (!authenticated) {
            return new byte[]{0x04};
        }
        if (op == 0x30) {
            int page = frame[1] & 0xFF;
            if (page == statePage) {
                byte[] state = new byte[16];
                state[2] = (byte) (busyReads > 0 ? 0x25 : done ? 0x29 : 0x21);
                busyReads = Math.max(0, busyReads - 1);
                return state;
            }
            return page == resultPage ? result.clone() : new byte[16];
        }
        if (op == 0xA2) {
            int page = frame[1] & 0xFF;
            byte[] data = Arrays.copyOfRange(frame, 2, 6);
            if (page == commandPage) {
                command = Arrays.copyOf(data, 2);
            } else if (page == parameterPage) {
                parameterBytes = data;
            } else if (page == 0xFF) {
                execute();
            } else if (page == 0xE5) {
                code = toHex(data);
            }
            return new byte[]{0x0A};
        }
        return new byte[]{0x04};
    }

    private void execute() {
        result = new byte[16];
        int c = ((command[0] & 0xFF) << 8) | (command[1] & 0xFF);
        switch (c) {
            case 0x35CB:
                answer(!open);
                open = true;
                break;
            case 0x738D:
                answer(open);
                open = false;
                break;
            case 0xA45C:
                result = Arrays.copyOf("MK-PN40-V2.3.0  ".getBytes(StandardCharsets.US_ASCII), 16);
                break;
            case 0xA55B:
                parameters = new int[]{parameterBytes[2] & 0xFF, parameterBytes[0] & 0xFF, parameterBytes[1] & 0xFF};
                answer(true);
                break;
            case 0xA65A:
                result[0] = (byte) parameters[0];
                result[1] = (byte) parameters[1];
                result[2] = (byte) parameters[2];
                result[3] = (byte) (parameters[0] + parameters[1] + parameters[2]);
                break;
            case 0xA75D:
                code = toHex(parameterBytes);
                answer(true);
                break;
            default:
                result[0] = (byte) (open ? 0x53 : 0x63);
                result[1] = (byte) (open ? 0xAD : 0x9D);
                result[4] = 1;
        }
        busyReads = 2;
        done = true;
    }

    private void answer(boolean changed) {
        result[0] = (byte) 0xA3;
        result[1] = (byte) (changed ? 0xA4 : 0xA5);
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4 && 2 * i + 2 <= text.length(); i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
