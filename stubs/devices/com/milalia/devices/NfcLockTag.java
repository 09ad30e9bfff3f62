/*
 * Stand-in for the phone-NFC lock tags (ISO 15693 as NfcV, or NfcA), a small state machine over
 * 4-byte pages, answering by model from its 16-character serial number:
 * - legacy models (LK01...): open by writing the 8-hex password to page 0x10 (which then reads
 *   55555555 if it was right, FFFFFFFF if not), close to 0x14;
 *   status page 0x12 (NFC mV, lock byte bit0 = closed, temperature, solar and battery mV);
 * - CL01: open/close by action 03/0C at page 0x11 then the password at 0x10; status byte 2 open,
 *   0 unlocked with the shackle pushed back in (it may then be closed), 1 closed;
 * - PL56N/FL23N: status pages 0x10-0x13 (random, NFC mV, lock status 0 open / 1 closed, mode 0
 *   plain, 1 AES-128, 2 SM4); plain mode opens as CL01 does; in AES/SM4 mode the app writes an
 *   encrypted block (random, password, action, threshold) to pages 0x14-0x17 and reads the
 *   encrypted answer (byte 0 = 0 accepted) back from them.
 * CL01 may be jammed half-way (status 3) until opened. Network state 0x21, run log 0x22, device
 * parameters 0x23, MQTT password 0x24 and SIM ICCID 0x25-0x29 hold fixed values; writing 0x20
 * resets the network. Reading the status charges the lock: its NFC mV rises with each read, then stays near its top.
 * A wrong password or secret is refused. Reads: SN 0x0B-0x0E, count 0x09 (0x24 on NfcA), version
 * 0x0F, hall 0x1C/0x1D.
 */
package com.milalia.devices;


import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public class NfcLockTag extends TappableTag {
    public final String serialNo;
    public final String password;
    public String smSecret;
    public int mode;
    public boolean open;
    public int unlockCount = 17;
    public int closeThresholdMv = 1200;
    public int nfcMv = 6000;
    /** CL01 only: the latch is stuck half-way (status 3) until it is opened again. */
    public boolean jammed;
    private boolean shackleIn;
    public int networkResets;
    private final byte[] pages = new byte[256 * 4];
    private final byte[] random = new byte[4];
    private int pendingAction;

    public NfcLockTag(String serialNo, String password, boolean nfcV, byte[] uid) {
        super(uid, nfcV);
        this.serialNo = serialNo;
        this.password = password;
        System.arraycopy(Arrays.copyOf(serialNo.getBytes(StandardCharsets.US_ASCII), 16), 0, pages, 0x0B * 4, 16);
        System.arraycopy("V1.3".getBytes(StandardCharsets.US_ASCII), 0, pages, 0x0F * 4, 4);
        System.arraycopy(new byte[]{0x04, (byte) 0xB0, 0x03, (byte) 0xE8, 0x07, (byte) 0xD0, 0, 0}, 0, pages, 0x1C * 4, 8);
        System.arraycopy(new byte[]{0, 0, 4, 0x1F, 0, 0, 0, 0x05, 0, 60, 0, 120}, 0, pages, 0x21 * 4, 12);
        System.arraycopy("mq7P89860012345678901234".getBytes(StandardCharsets.US_ASCII), 0, pages, 0x24 * 4, 24);
        new SecureRandom().nextBytes(random);
    }

    /** A PL56N/FL23N lock in the given mode (0 plain, 1 AES-128, 2 SM4) with its 32-hex secret. */
    public NfcLockTag secured(int cryptoMode, String secret) {
        this.mode = cryptoMode;
        this.smSecret = secret;
        return this;
    }

    @Override
    protected byte[] respond(byte[] command) {
        return nfcV ? nfcV(command) : nfcA(command);
    }

    private boolean pl56() {
        return serialNo.startsWith("PL56N") || serialNo.startsWith("FL23N");
    }

    private byte[] nfcV(byte[] command) {
        int op = command[1] & 0xFF;
        if ((command[0] & 0xFF) == 0x20 && op == 0x25) {
            return Arrays.equals(Arrays.copyOfRange(command, 2, 10), uid) ? new byte[]{0} : new byte[]{1, 0x0F};
        }
        if (op == 0x23) {
            byte[] data = read(command[2] & 0xFF, (command[3] & 0xFF) + 1);
            byte[] reply = new byte[data.length + 1];
            System.arraycopy(data, 0, reply, 1, data.length);
            return reply;
        }
        if (op == 0x21) {
            int page = command[2] & 0xFF;
            write(page, Arrays.copyOfRange(command, 3, 7));
            // the network reset is answered with the network state that follows it
            return page == 0x20 ? new byte[]{0, 0, 0, 1, 0} : new byte[]{0};
        }
        return new byte[]{1, 0x0F};
    }

    private byte[] nfcA(byte[] command) {
        int op = command[0] & 0xFF;
        if (op == 0x30) {
            int page = command[1] & 0xFF;
            return read(page == 0x24 ? 0x09 : page, 4);
        }
        if (op == 0xA2) {
            write(command[1] & 0xFF, Arrays.copyOfRange(command, 2, 6));
            return new byte[]{0x0A};
        }
        return new byte[]{0x0F};
    }

    private byte[] read(int page, int blocks) {
        if (page == 0x09) {
            byte[] count = {0, 0, (byte) (unlockCount >> 8), (byte) unlockCount};
            System.arraycopy(count, 0, pages, 0x09 * 4, 4);
        } else if (page == 0x10 && pl56()) {
            System.arraycopy(pl56Status(), 0, pages, 0x10 * 4, 16);
        } else if (page == 0x15) {
            System.arraycopy(new byte[]{0x55, (byte) 0xAA, (byte) (open ? 1 : 0), 0}, 0, pages, 0x15 * 4, 4);
        } else if (page == 0x12) {
            System.arraycopy(legacyStatus(), 0, pages, 0x12 * 4, 8);
        }
        return Arrays.copyOfRange(pages, page * 4, Math.min(pages.length, (page + blocks) * 4));
    }

    private void charge() {
        nfcMv = nfcMv >= 13500 ? 13480 : Math.min(13500, nfcMv + 1500);
    }

    private byte[] pl56Status() {
        charge();
        byte[] status = new byte[16];
        System.arraycopy(random, 0, status, 0, 4);
        status[8] = (byte) (nfcMv >> 8);
        status[9] = (byte) nfcMv;
        status[10] = (byte) (open ? 0 : 1);
        status[11] = 22;
        status[12] = (byte) mode;
        status[14] = (byte) (mode == 0 ? 0x01 : 0x03);
        return status;
    }

    private byte[] legacyStatus() {
        charge();
        int lockByte = serialNo.startsWith("CL01") ? (jammed ? 3 : open ? (shackleIn ? 0 : 2) : 1) : (open ? 0 : 1);
        return new byte[]{(byte) (nfcMv >> 8), (byte) nfcMv, (byte) lockByte, 22, 0x0A, (byte) 0xF0, 0x0E, 0x10};
    }

    private void write(int page, byte[] data) {
        System.arraycopy(data, 0, pages, page * 4, 4);
        String hex = hex(data);
        boolean passwordRight = hex.equalsIgnoreCase(password.substring(0, 8));
        if (page == 0x11) {
            pendingAction = data[0] & 0xFF;
        } else if (page == 0x10 && pendingAction != 0) {
            boolean closable = !serialNo.startsWith("CL01") || pendingAction == 0x03 || shackleIn;
            if (passwordRight && closable && (pl56() ? mode == 0 : serialNo.startsWith("CL01"))) {
                setOpen(pendingAction == 0x03);
            }
            pendingAction = 0;
        } else if (page == 0x10) {
            if (passwordRight && !pl56()) {
                setOpen(true);
            }
            if (!pl56()) {
                Arrays.fill(pages, 0x10 * 4, 0x11 * 4, (byte) (passwordRight ? 0x55 : 0xFF));
            }
        } else if (page == 0x14 && !pl56() && passwordRight) {
            setOpen(false);
        } else if (page == 0x20) {
            networkResets++;
        } else if (page == 0x17 && pl56() && mode != 0) {
            secureExchange();
        }
    }

    /** CL01: the person pushes the open shackle back in, so the lock may be closed. */
    public void pushShackleIn() {
        shackleIn = true;
    }

    private void setOpen(boolean opened) {
        jammed = false;
        shackleIn = false;
        if (opened && !open) {
            unlockCount++;
        }
        open = opened;
    }

    private void secureExchange() {
        byte[] request = Arrays.copyOfRange(pages, 0x14 * 4, 0x18 * 4);
        byte[] plain = crypt(false, request);
        boolean ok = Arrays.equals(Arrays.copyOf(plain, 4), random)
                && hex(Arrays.copyOfRange(plain, 4, 8)).equalsIgnoreCase(password.substring(0, 8));
        int action = plain[8] & 0xFF;
        if (ok && action == 0x11) {
            closeThresholdMv = ((plain[9] & 0xFF) << 8) | (plain[10] & 0xFF);
        } else if (ok && (action == 0x03 || action == 0x0C)) {
            setOpen(action == 0x03);
        }
        new SecureRandom().nextBytes(random);
        byte[] reply = new byte[16];
        reply[0] = (byte) (ok ? 0 : 1);
        reply[8] = (byte) action;
        System.arraycopy(crypt(true, reply), 0, pages, 0x14 * 4, 16);
    }

    private byte[] crypt(boolean encrypt, byte[] block) {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) Integer.parseInt(smSecret.substring(2 * i, 2 * i + 2), 16);
        }
        BlockCipher engine = mode == 2 ? new SM4Engine() : new AESEngine();
        engine.init(encrypt, new KeyParameter(key));
        byte[] out = new byte[16];
        engine.processBlock(block, 0, out, 0);
        return out;
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xFF));
        }
        return builder.toString();
    }
}
