/*
 * Stand-in for the WLSAPI BLE lock (service fee7: the app writes 36f5, the lock notifies 36f6).
 * Type 0: it decrypts the app's 16-byte AES blocks with its key ([code, length, data, token]),
 * answers only a token request (0601) or a frame carrying the token it issued, and replies one
 * encrypted block [code + 1, length, data]: token and version, power, clock, pull-ring and keypad
 * open (refusing a wrong password), close reset, factory reset, keypad password, authorisation
 * steps, open log size and entries; any other code is acknowledged with result 0. Pushing the
 * shackle shut reports 0508. Type 7: [code, 16 bytes] frames: 10 attributes (74), 15 close with
 * the NFC password (7E), 1A card data (7B, sealed with the key).
 */
package com.milalia.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class WlsLock extends BlePeripheral {
    static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");

    private final byte[] key;
    private final byte[] password;
    private final int type;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private byte[] token;
    public String keypadPassword = "123456";
    public boolean open;
    public int power = 86;
    public int clock;
    public int opens;
    public String cardData = "A1B2C3";

    /** keyHex: the 16-byte key; passwordHex: the pull-ring (type 0) or NFC (type 7) password. */
    public WlsLock(String address, String name, int type, String keyHex, String passwordHex) {
        super(address, name, service(SERVICE, WRITE, NOTIFY));
        this.type = type;
        this.key = Padlock.hex(keyHex);
        this.password = Padlock.hex(passwordHex);
    }

    /** The person pushes the shackle shut. */
    public void pushShut() {
        open = false;
        reply(0x0508, 0);
    }

    @Override
    protected void onWrite(UUID service, UUID characteristic, byte[] value) {
        incoming.write(value, 0, value.length);
        byte[] got = incoming.toByteArray();
        if (type == 7) {
            if (got.length >= 17) {
                incoming.reset();
                plainCode(got[0] & 0xFF, Arrays.copyOfRange(got, 1, 17));
            }
            return;
        }
        byte[] first = aes(Cipher.DECRYPT_MODE, Arrays.copyOf(got, 16));
        if (got.length < 16 || first == null) {
            return;
        }
        int length = (3 + (first[2] & 0xFF) + 4 + 15) / 16 * 16;
        if (got.length < length) {
            return;
        }
        incoming.reset();
        byte[] plain = new byte[length];
        for (int off = 0; off < length; off += 16) {
            System.arraycopy(aes(Cipher.DECRYPT_MODE, Arrays.copyOfRange(got, off, off + 16)), 0, plain, off, 16);
        }
        int code = ((plain[0] & 0xFF) << 8) | (plain[1] & 0xFF);
        byte[] data = Arrays.copyOfRange(plain, 3, 3 + (plain[2] & 0xFF));
        byte[] given = Arrays.copyOfRange(plain, 3 + data.length, 7 + data.length);
        if (code != 0x0601 && !Arrays.equals(given, token)) {
            return;
        }
        command(code, data);
    }

    private void command(int code, byte[] data) {
        switch (code) {
            case 0x0601:
                token = new byte[4];
                new SecureRandom().nextBytes(token);
                reply(code + 1, token[0], token[1], token[2], token[3], 1, 2, 1, power, 0, open ? 1 : 0, 0, opens);
                break;
            case 0x0201:
                reply(code + 1, power);
                break;
            case 0x0101:
                clock = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
                reply(code + 1, 0);
                break;
            case 0x0801: {
                boolean right = Arrays.equals(Arrays.copyOf(data, 4), password);
                opened(right);
                reply(code + 1, open ? 1 : 0, right ? 0 : 1);
                break;
            }
            case 0x0581: {
                boolean right = keypadPassword.equals(new String(data, 0, 6, StandardCharsets.US_ASCII));
                opened(right);
                reply(0x0502, right ? 0 : 1);
                break;
            }
            case 0x0401:
                keypadPassword = new String(data, StandardCharsets.US_ASCII);
                reply(code + 1, 0);
                break;
            case 0xE801:
                keypadPassword = "123456";
                opens = 0;
                reply(code + 1, 0);
                break;
            case 0x080B:
                reply(0x080C, opens, 0, 1);
                break;
            case 0x080D: {
                byte[] entry = new byte[16];
                entry[0] = 0x08;
                entry[1] = 0x0E;
                entry[2] = (byte) opens;
                entry[3] = (byte) opens;
                entry[4] = 1;
                entry[5] = (byte) (clock >> 24);
                entry[6] = (byte) (clock >> 16);
                entry[7] = (byte) (clock >> 8);
                entry[8] = (byte) clock;
                entry[12] = (byte) opens;
                notifyApp(SERVICE, NOTIFY, aes(Cipher.ENCRYPT_MODE, entry));
                break;
            }
            default:
                reply(code + 1, 0);
        }
    }

    private void opened(boolean right) {
        if (right) {
            open = true;
            opens++;
        }
    }

    /** One encrypted block [code, length, data]. */
    private void reply(int code, int... data) {
        byte[] block = new byte[16];
        block[0] = (byte) (code >> 8);
        block[1] = (byte) code;
        block[2] = (byte) data.length;
        for (int i = 0; i < data.length; i++) {
            block[3 + i] = (byte) data[i];
        }
        notifyApp(SERVICE, NOTIFY, aes(Cipher.ENCRYPT_MODE, block));
    }

    private void plainCode(int code, byte[] payload) {
        byte[] answer = new byte[16];
        if (code == 0x10) {
            answer[0] = 0x74;
            answer[4] = (byte) power;
            answer[8] = 2;
            answer[9] = 1;
        } else if (code == 0x15) {
            byte[] plain = aes(Cipher.DECRYPT_MODE, payload);
            boolean right = Arrays.equals(Arrays.copyOfRange(plain, 4, 4 + password.length), password);
            open &= !right;
            answer[0] = 0x7E;
            answer[1] = (byte) (right ? 0 : 1);
        } else if (code == 0x1A) {
            byte[] card = Padlock.hex(cardData);
            byte[] plain = new byte[16];
            plain[4] = 1;
            plain[5] = (byte) card.length;
            System.arraycopy(card, 0, plain, 6, card.length);
            answer = new byte[17];
            answer[0] = 0x7B;
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, plain), 0, answer, 1, 16);
        } else {
            return;
        }
        notifyApp(SERVICE, NOTIFY, answer);
    }

    private byte[] aes(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            return null;
        }
    }
}
