/*
 * Runs a control on an nfcstd23 NfcA lock. The steps are those of nfcstd10 (NfcLockControl) on
 * the lock's newer pages: authenticate with the 4-byte auth code (1B), wait until the state page
 * 0x08 reads ready (0x21), write the command to page 0x10 (open 35 CB, close 73 8D, status
 * A3 5D, version A4 5C) and the end mark (page 0xFF), wait until the state reads done (0x29), then
 * read the result page 0x18: A3 A4 done, A3 A5 already so; status 53 AD open (3100) or 63 9D
 * closed (3110); the version as 16 ASCII bytes.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.tech.NfcA;

import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;

public class Nfcstd23Starter extends NfcLockBase {
    private static final byte STATE_PAGE = 0x08;
    private static final byte COMMAND_PAGE = 0x10;
    private static final byte RESULT_PAGE = 0x18;
    private static final int READY = 0x21;
    private static final int DONE = 0x29;

    public Nfcstd23Starter(Context context) {
        super(context);
    }

    /** Starts the control the builder names (open 1100/1101, close 1110/1111, status, version). */
    public void sendSetParameter() {
        if (!connectNfc()) {
            postFailed(2100, context.getString(R.string.lock_sdk_connect_failed));
            return;
        }
        new Thread(this::run).start();
    }

    private void run() {
        int type = sdkSpec.controlBuilder.controlType;
        NfcA nfcA = getNfcA();
        try {
            postOperate(4200, context.getString(R.string.lock_sdk_nfc_authenticating));
            byte[] code = authCode();
            byte[] auth = nfcA.transceive(new byte[]{0x1b, code[0], code[1], code[2], code[3]});
            if (auth == null || auth.length < 2 || auth[0] != 0 || auth[1] != 0) {
                postFailed(2105, context.getString(R.string.lock_sdk_auth_failed));
                return;
            }
            postOperate(4300, getOperationMessage());
            if (!waitForState(nfcA, READY)) {
                postFailed(2115, context.getString(R.string.lock_sdk_check_command_failed));
                return;
            }
            nfcA.transceive(new byte[]{(byte) 0xa2, COMMAND_PAGE, command(type)[0], command(type)[1], 0, 0});
            nfcA.transceive(new byte[]{(byte) 0xa2, (byte) 0xff, 0, 0, 0, 0});
            if (!waitForState(nfcA, DONE)) {
                postFailed(2110, context.getString(R.string.lock_sdk_read_result_failed));
                return;
            }
            report(type, nfcA.transceive(new byte[]{0x30, RESULT_PAGE}));
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
        }
    }

    private byte[] authCode() {
        try {
            byte[] code = ByteUtil.toBytes(sdkSpec.controlBuilder.authCode);
            if (code.length >= 4) {
                return code;
            }
        } catch (Exception ignored) {
            // an empty or malformed code authenticates as zeros, as nfcstd10 does
        }
        return new byte[4];
    }

    private static byte[] command(int type) {
        switch (type) {
            case 1100:
            case 1101:
                return new byte[]{0x35, (byte) 0xcb};
            case 1110:
            case 1111:
                return new byte[]{0x73, (byte) 0x8d};
            case 1180:
                return new byte[]{(byte) 0xa4, 0x5c};
            default:
                return new byte[]{(byte) 0xa3, 0x5d};
        }
    }

    private boolean waitForState(NfcA nfcA, int expected) throws Exception {
        for (int i = 0; i < 150; i++) {
            byte[] state = nfcA.transceive(new byte[]{0x30, STATE_PAGE});
            if (state != null && state.length > 4 && ByteUtil.unsignedByteToInt(state[2]) == expected) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    private void report(int type, byte[] result) {
        int first = result == null || result.length < 2 ? -1 : ByteUtil.unsignedByteToInt(result[0]);
        int second = first < 0 ? -1 : ByteUtil.unsignedByteToInt(result[1]);
        boolean open = type == 1100 || type == 1101;
        boolean close = type == 1110 || type == 1111;
        if (open || close) {
            if (first == 0xa3 && second == 0xa4) {
                postSuccess(null);
            } else if (first == 0xa3 && second == 0xa5) {
                postFailed(open ? 2135 : 2145, context.getString(open ? R.string.lock_sdk_open_already : R.string.lock_sdk_close_already));
            } else {
                postFailed(open ? 2130 : 2140, context.getString(open ? R.string.lock_sdk_open_failed : R.string.lock_sdk_close_failed));
            }
        } else if (type == 1180 && result != null && result.length >= 16) {
            postSuccess(new String(result, 0, 16).trim());
        } else if (first == 0x53 && second == 0xad) {
            postSuccess(3100);
        } else if (first == 0x63 && second == 0x9d) {
            postSuccess(3110);
        } else {
            postFailed(2150, context.getString(R.string.lock_sdk_read_status_failed));
        }
    }
}
