/*
 * Drives a lock over NfcV (ISO 15693). After connecting and waiting one second, a worker thread
 * reads one reply from the tag and sends a 16-byte frame holding the tag ID and four bytes XOR-ed
 * from the auth code and that reply. The result is posted as success, or as a failure code chosen
 * by controlType. The auth code comes from sdkSpec.controlBuilder.authCode, with defaultAuthBytes
 * as the fallback.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.tech.NfcV;
import android.text.TextUtils;

import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;

public class NfcVLockSession extends NfcLockBase {

    /**
     * Fallback returned by getAuthBytes when authCode is empty or cannot be converted;
     * checkTagResponse reads its first four bytes.
     */
    public byte[] defaultAuthBytes = new byte[] {0x00, 0x00, 0x00, 0x00};

    public NfcVLockSession(Context context){
        super(context);
    }

    /**
     * Static entry used by the worker thread in connectAndStart.
     */
    public static void finish(NfcVLockSession vLockSession) {
        vLockSession.finishAuthorization();
    }

    @Override
    public boolean connectNfc() {

        // The connecting message with code 4100 is posted before any attempt, even if no NfcV is
        // available.
        postOperate(4100, context.getString(R.string.lock_sdk_nfc_connecting));
        try {
            NfcV nfcTechnology = getNfcV();
            if (nfcTechnology != null) {
                nfcTechnology.connect();
                return nfcTechnology.isConnected();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 校验标签返回的密钥
     *
     * @return 校验结果
     */
    public final boolean checkTagResponse() {
        // Any exception, such as a short reply or a lost tag, is caught here and leaves the result
        // false.
        boolean result = false;
        try {
            byte[] resetTag = new byte[] {};
            byte[] responseData = getNfcV().transceive(resetTag);
            byte[] trimResponse = new byte[2];
            // Keeps reply bytes 1-2, so the first reply must be at least 3 bytes long.
            System.arraycopy(responseData, 1, trimResponse, 0, 2);
            byte[] finalBytes = new byte[16];
            // Frame layout: bytes 0-2 fixed, tag ID in 3-10, 0x01 at 11, XOR bytes in 12-15.
            finalBytes[0] = 0x22;
            finalBytes[1] = (byte) 0xB3;
            finalBytes[2] = 0x04;
            byte[] tagId = getTag().getId();
            // Copies exactly eight ID bytes, so a shorter ID throws and the check fails.
            System.arraycopy(tagId, 0, finalBytes, 3, 8);
            finalBytes[11] = 0x01;
            byte[] answerData = getAuthBytes();
            byte[] xorResult = new byte[4];
            // Auth bytes 0-1 and 2-3 are both XOR-ed with the same two reply bytes, e.g. auth
            // {0x12,0x34,0x56,0x78} with reply bytes {0x0F,0xF0} gives {0x1D,0xC4,0x59,0x88}.
            xorResult[0] = (byte) (answerData[0] ^ trimResponse[0]);
            xorResult[1] = (byte) (answerData[1] ^ trimResponse[1]);
            xorResult[2] = (byte) (trimResponse[0] ^ answerData[2]);
            xorResult[3] = (byte) (trimResponse[1] ^ answerData[3]);
            System.arraycopy(xorResult, 0, finalBytes, 12, 4);
            byte[] response = getNfcV().transceive(finalBytes);
            // Success requires a non-empty answer whose first byte is 0.
            if (response != null && response.length > 0 && response[0] == 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Converts authCode with ByteUtil.toBytes and falls back to defaultAuthBytes when it is empty
     * or conversion throws; the result must have at least four bytes.
     */
    public final byte[] getAuthBytes() {
        String object = sdkSpec.controlBuilder.authCode;
        byte[] authCode;
        try {
            if(!TextUtils.isEmpty(object)){
                authCode = ByteUtil.toBytes(object);
            }else{
                authCode = defaultAuthBytes;
            }
        } catch (Exception e) {
            e.printStackTrace();
            authCode = defaultAuthBytes;
        }
        return authCode;
    }

    public final void finishAuthorization() {
        int type = sdkSpec.controlBuilder.controlType;
        // Progress code 4300 is posted before the check runs.
        postOperate(4300, getOperationMessage());
        boolean checked = checkTagResponse();
        if (checked) {
            postSuccess(null);
        } else {
            // Only 1100, 1110 and 1160 post a failure here; other types post nothing when the
            // check fails.
            switch (type) {
                case 1100:
                    postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
                    break;
                case 1110:
                    postFailed(2140, context.getString(R.string.lock_sdk_close_failed));
                    break;
                case 1160:
                    postFailed(2190, context.getString(R.string.lock_sdk_authorization_fail));
                    break;
            }
        }
    }

    /**
     * If the connection fails, code 2100 is posted; otherwise finishAuthorization runs on a new
     * thread after a 1000 ms handler delay.
     */
    public void connectAndStart() {
        if (!connectNfc()) {
            postFailed(2100, context.getString(R.string.lock_sdk_connect_failed));
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        finish(NfcVLockSession.this);
                    }
                }).start();
            }
        }, 1000);
    }
}
