/*
 * Stand-in for the WLSAPI BLE lock (service fee7: the app writes 36f5, the lock notifies 36f6).
 * Type 0: it decrypts the app's 16-byte AES blocks with its key ([code, length, data, token]),
 * answers only a token request (0601) or a frame carrying the token it issued, and replies one
 * encrypted block [code + 1, length, data] for each command WLSAPI sends: token and version,
 * power, clock (it runs on from the time set), pull-ring and keypad open (the keypad password or a
 * temporary one inside its window; a wrong one is refused), lock state, pause, reset-close (it
 * closes), factory reset, keypad and temporary passwords, authorisations kept by TID (start, info,
 * end; deleting an unknown TID fails), door information, mounting side, torque, delay,
 * fingerprint and normal modes, open log size and entries. Unknown codes get no answer. Pushing
 * the shackle shut reports 0508. Type 7: [code, 16 bytes] frames (0C: [code, 4-byte time]), those
 * carrying the NFC password sealed with the key and refused without it: 10 attributes (74),
 * 0C info (70), 15 close (7E), 17 device settings (7B, sealed), 18 settings held (7C), 19 version
 * (7D), 1A card data held (7B, sealed, 10 bytes a block), 1B card header (7F), 1C card data (80).
 */
package com.milalia.devices;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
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
    private long clockSetAt;
    public int opens;
    private int direction;
    private int torque = 1;
    private int lockDelay = 5;
    private int fingerprintMode;
    private int normalMode;
    /** Temporary keypad passwords: {start, seconds it holds, 0 for no end}. */
    private final Map<String, long[]> temporaryPasswords = new HashMap<>();
    /** Authorisations by TID (hex): type, TID and key as sent. */
    private final Map<String, byte[]> auths = new HashMap<>();
    private Map<String, byte[]> authorising;
    /** Type 7: the device settings written (each a tenth of the value given). */
    private byte[] deviceSettings = new byte[3];
    private byte[] cardHeader = new byte[3];
    private final ByteArrayOutputStream cardIncoming = new ByteArrayOutputStream();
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
            int length = got[0] == 0x0C ? 5 : 17;
            if (got.length >= length) {
                incoming.reset();
                plainCode(got[0] & 0xFF, Arrays.copyOfRange(got, 1, length));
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
                clock = int4(data, 0);
                clockSetAt = System.currentTimeMillis();
                reply(code + 1, 0);
                break;
            case 0x0801: {
                boolean right = Arrays.equals(Arrays.copyOf(data, 4), password);
                opened(right);
                reply(code + 1, open ? 1 : 0, right ? 0 : 1);
                break;
            }
            case 0x0581: {
                boolean right = keypadOpens(new String(data, 0, 6, StandardCharsets.US_ASCII));
                opened(right);
                reply(0x0502, right ? 0 : 1);
                break;
            }
            case 0x0401:
                keypadPassword = new String(data, StandardCharsets.US_ASCII);
                reply(code + 1, 0);
                break;
            case 0x0403:
                temporaryPasswords.put(new String(data, 0, 6, StandardCharsets.US_ASCII),
                        new long[]{int4(data, 7) & 0xFFFFFFFFL, int4(data, 11) & 0xFFFFFFFFL});
                reply(code + 1, 0);
                break;
            case 0xE801:
                keypadPassword = "123456";
                opens = 0;
                temporaryPasswords.clear();
                auths.clear();
                reply(code + 1, 0);
                break;
            case 0x050E:
                reply(0x050F, 0, open ? 1 : 0, power);
                break;
            case 0x050F:
                reply(0x0510, 0);
                break;
            case 0x050C:
                open = false;
                reply(0x050D, 0);
                break;
            case 0xFE01:
                authorising = new HashMap<>();
                reply(code + 1, 0);
                break;
            case 0xFE03:
                if (authorising != null) {
                    authorising.put(HexFormat.of().formatHex(data, 1, 5), data);
                }
                reply(code + 1, authorising == null ? 1 : 0);
                break;
            case 0xFE05: {
                boolean ended = authorising != null && !authorising.isEmpty();
                if (ended) {
                    auths.putAll(authorising);
                }
                authorising = null;
                reply(code + 1, ended ? 0 : 1);
                break;
            }
            case 0xFE07:
                reply(code + 1, auths.remove(HexFormat.of().formatHex(data)) == null ? 1 : 0);
                break;
            case 0x0301:
                reply(code + 1, 0);
                break;
            case 0x0A01:
                direction = data[0];
                reply(code + 1, 0, direction);
                break;
            case 0x0A03:
                torque = data[0];
                reply(code + 1, 0, torque);
                break;
            case 0x0A05:
                lockDelay = data[0];
                reply(code + 1, 0, lockDelay);
                break;
            case 0xF501:
                fingerprintMode = data[0];
                reply(code + 1, 0, fingerprintMode);
                break;
            case 0x0607:
                reply(code + 1, 0, normalMode);
                break;
            case 0x0609:
                normalMode = data[0];
                reply(code + 1, 0, normalMode);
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
        }
    }

    private static int int4(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) | ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    /** The lock's clock, running on from the time last set. */
    private long now() {
        return clock + (System.currentTimeMillis() - clockSetAt) / 1000;
    }

    private boolean keypadOpens(String given) {
        long[] window = temporaryPasswords.get(given);
        long now = now();
        return keypadPassword.equals(given)
                || window != null && now >= window[0] && (window[1] == 0 || now < window[0] + window[1]);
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
        byte[] plain = aes(Cipher.DECRYPT_MODE, payload.length == 16 ? payload : new byte[16]);
        int result = Arrays.equals(Arrays.copyOfRange(plain, 4, 4 + password.length), password) ? 0 : 1;
        if (code == 0x10) {
            answer[0] = 0x74;
            answer[4] = (byte) power;
            answer[8] = 2;
            answer[9] = 1;
        } else if (code == 0x0C) {
            answer[0] = 0x70;
            answer[9] = 2;
            answer[10] = 1;
            answer[13] = (byte) power;
        } else if (code == 0x15) {
            open &= result != 0;
            answer[0] = 0x7E;
            answer[1] = (byte) result;
        } else if (code == 0x17) {
            if (result == 0) {
                deviceSettings = Arrays.copyOfRange(plain, 8, 11);
            }
            answer = sealed(0x7B, result, 0, deviceSettings);
        } else if (code == 0x18) {
            answer = new byte[]{0x7C, (byte) result, deviceSettings[0], deviceSettings[1], deviceSettings[2], 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        } else if (code == 0x19) {
            answer[0] = 0x7D;
            answer[1] = (byte) result;
            answer[2] = 2;
            answer[3] = 1;
        } else if (code == 0x1A) {
            byte[] card = result == 0 ? Padlock.hex(cardData) : new byte[0];
            for (int off = 10; off < card.length; off += 10) {
                notifyApp(SERVICE, NOTIFY, sealed(0x7B, result, 1, Arrays.copyOfRange(card, off - 10, off)));
            }
            answer = sealed(0x7B, result, 0, Arrays.copyOfRange(card, Math.max(0, (card.length - 1) / 10 * 10), card.length));
        } else if (code == 0x1B) {
            if (result == 0) {
                cardHeader = Arrays.copyOfRange(plain, 8, 11);
                cardIncoming.reset();
            }
            answer[0] = 0x7F;
            answer[1] = (byte) result;
            System.arraycopy(cardHeader, 0, answer, 2, 3);
        } else if (code == 0x1C) {
            int expected = cardHeader[2] & 0xFF;
            int part = Math.min(plain[0] & 0xFF, Math.min(15, expected - cardIncoming.size()));
            cardIncoming.write(plain, 1, Math.max(0, part));
            if (expected > 0 && cardIncoming.size() == expected) {
                cardData = HexFormat.of().withUpperCase().formatHex(cardIncoming.toByteArray());
            }
            answer = Arrays.copyOf(new byte[]{(byte) 0x80, (byte) (part > 0 ? 0 : 1), (byte) cardIncoming.size(), (byte) expected}, 4 + 15);
            System.arraycopy(plain, 1, answer, 4, 15);
        } else {
            return;
        }
        notifyApp(SERVICE, NOTIFY, answer);
    }

    /** A 7B frame: the code, then the sealed block [result, 0, more, 0, 1, length, data]. */
    private byte[] sealed(int code, int result, int more, byte[] data) {
        byte[] block = new byte[16];
        block[0] = (byte) result;
        block[2] = (byte) more;
        block[4] = 1;
        block[5] = (byte) data.length;
        System.arraycopy(data, 0, block, 6, data.length);
        byte[] frame = new byte[17];
        frame[0] = (byte) code;
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, block), 0, frame, 1, 16);
        return frame;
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
