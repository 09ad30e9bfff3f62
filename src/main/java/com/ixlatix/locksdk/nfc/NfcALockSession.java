/*
 * Drives a lock over NfcA (ISO 14443-3A): after connecting, it polls a status frame, authenticates
 * with a challenge built from the tag UID, and then runs one encrypted command exchange chosen by
 * sdkSpec.controlBuilder.controlType. connectAndAuthenticate starts a worker thread that calls
 * readStatus until level reaches 5, then tryAuthenticate, then runSession. runSession sends an
 * opening frame and polls a two-byte value until it reaches 2600. It then appends the last four
 * bytes of the opening reply to the frame from buildCommand, and handleResponse turns the
 * decrypted answer into postSuccess or postFailed. The static sessionKey is shared by all
 * instances and used for every Encrypt and Decrypt, and the level field carries state between the
 * polling loop and handleStatus.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.os.SystemClock;
import android.util.Log;

import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ConvertUtils;
import com.ixlatix.locksdk.Utils.EncodeUtils;
import com.ixlatix.locksdk.Utils.EncryptUtils;
import com.ixlatix.locksdk.Utils.FMUtil;
import com.ixlatix.locksdk.Utils.PrintCipher;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Random;

public class NfcALockSession extends NfcLockBase {

    public byte[] zeroWord = new byte[] { 0x00, 0x00, 0x00, 0x00 };
    public byte[] pendingData = new byte[] { };
    public byte[] resultData = new byte[] { };
    /**
     * Reply read by handleStatus: bits 0-4 of its first byte give the level and bit 7 triggers an
     * extra exchange.
     */
    public byte[] tagResponse;
    /**
     * Raw status frame from readStatus, passed to handleStatus as statusData.
     */
    public byte[] lastResponse;
    /**
     * Prefix for the 1130 command, and the array buildCommand returns for any controlType it does
     * not list.
     */
    public byte[] infoBlock = new byte[] { };
    /**
     * Prefix for the 1180 command.
     */
    public byte[] serialBlock = new byte[] { };
    /**
     * Prefix for the 1170 command.
     */
    public byte[] keyBlock = new byte[] { };
    /**
     * Five-bit level from handleStatus, 0..31; it starts at 0, so the polling loop in
     * connectAndAuthenticate always runs at least once per new instance.
     */
    public int level = 0;

    /*
    Lock Session Variables :
     */
    public static byte[] sessionKey = new byte[]{};


    public NfcALockSession(Context context) {
        super(context);
    }

    /**
     * Static entry used by the worker thread in connectAndAuthenticate; it only delegates to
     * tryAuthenticate.
     */
    public static boolean authenticateSession(NfcALockSession session, NfcA nfcTechnology) {
        return session.tryAuthenticate(nfcTechnology);
    }

    /**
     * Sends one frame, waits 2 ms, then stores the next reply in tagResponse and derives level
     * from it; a TransceiveException or IOException propagates to readStatus and from there to the
     * caller.
     */
    public final void handleStatus(NfcA nfcA, int operationType, byte[] statusData) throws IOException {
        byte[] readKey = new byte[]{};
        nfcA.transceive(readKey);
        SystemClock.sleep(2);

        readKey = new byte[]{};
        tagResponse = nfcA.transceive(readKey);
        Log.e("", ConvertUtils.bytes2HexString(tagResponse));
        // the previously read status block decides whether the level is scaled
        if(statusData[2] == 0x13 && statusData[3] == 0x14){
            // Both bytes are signed, so the ratio can be negative; a zero statusData[0] gives a
            // float infinity or NaN rather than an exception.
            float dss = (float)statusData[1] / statusData[0] ;
            BigDecimal   b   =   new BigDecimal(dss);
            double   new_dss   =   b.doubleValue();
            Log.e("",""+new_dss);
            // Reports the scaling ratio with code 3120 before it is applied.
            postOperate(3120,""+new_dss);
            // Scaled level, wrapped to five bits: with statusData {4, 2, 0x13, 0x14} and
            // tagResponse[0] = 0x14, the ratio is 0.5 and level = round(20 × 0.5) = 10; with ratio
            // 1.5 and a raw value of 24, round(36) & 0x1F = 4.
            level = (int)(Math.round((tagResponse[0] & 0x1F) * new_dss) & 0x1F);
        }else{
            level = tagResponse[0] & 0x1F;
        }
        // The byte is sign-extended by the shift, but masking with 1 still isolates bit 7.
        int voltage = (tagResponse[0] >> 7) & 1;
        if (voltage == 1) {
            Log.e("","111");
            byte[] reset = new byte[]{};
            nfcA.transceive(reset);
            SystemClock.sleep(3);
        }
        Log.e("",""+level);
        // Each computed level is reported with code 1500.
        postOperate(1500, ""+level);
        // readStatus calls back into handleStatus, so this recursion continues until a level of at
        // least 15 is read, adding stack frames on each pass.
        if (level < 15) {
            readStatus();
        }
    }

    /**
     * Returns true only if verifyKey succeeds. On success one more frame is exchanged, and either
     * branch then yields true. Any exception from either exchange is caught and gives false.
     */
    public final boolean tryAuthenticate(NfcA nfcTechnology) {
        boolean result = false;
        try {
            boolean verifyKey = verifyKey(nfcTechnology, "00000000000000000000");
            if (verifyKey) {
                byte[] resetTag = new byte[]{};
                String operateResult = FMUtil.byteToHex(nfcTechnology.transceive(resetTag));
                if (!"AAAA".equals(operateResult)) {
                    return true;
                }
            }
            Log.e("", "");
            result = verifyKey;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("","");
        }

        return  result;
    }


    /**
     * Builds a 48-bit challenge from the reversed UID reply plus two random bytes, mixes it with
     * the authCode through PrintCipher.decrypt, and sends the six-byte result behind 0xB1.
     * authCode must hold at least 10 bytes of hex, and the UID reply at least 4 bytes.
     */
    public final boolean verifyKey(NfcA nfcTechnology, String authCode) throws IOException {
            // 获取 UID 并逆序
            byte[] uidResponse = nfcTechnology.transceive(new byte[]{});
            uidResponse = FMUtil.reverseByte(uidResponse);
            // 生成随机数并添加到 UID
            byte[] random = new byte[6];
            new Random().nextBytes(random);
            // Overwrites bytes 0-3 with the UID, so only bytes 4-5 keep their random values, e.g.
            // UID {1,2,3,4} gives {1,2,3,4,r,r}.
            System.arraycopy(uidResponse, 0, random, 0, 4);
            // 转换数据类型
            long uidLong = Long.parseLong(FMUtil.byteToHex(random), 16);
            byte[] bytes1 = FMUtil.hexToByte(authCode);
            bytes1 = FMUtil.reverseByte(bytes1);
            // Reversed code split into a six-byte and a four-byte part; any bytes past the tenth
            // are ignored.
            byte[] subArray1 = FMUtil.subByteArray(bytes1, 0, 6);
            byte[] subArray2 = FMUtil.subByteArray(bytes1, 6, 4);
            long data1 = Long.parseLong(FMUtil.byteToHex(subArray1), 16);
            long data2 = Long.parseLong(FMUtil.byteToHex(subArray2), 16);

            // 解密操作
            long longValue = PrintCipher.decrypt(uidLong, data1, data2);
            byte[] longToBytes = FMUtil.longToBytes(longValue, false, 6);
            byte[] subArray3 = new byte[7];
            // Offset 1 leaves index 0 free for the command byte set below, making a seven-byte
            // frame.
            System.arraycopy(longToBytes, 0, subArray3, 1, 6);
            subArray3[0] = (byte) 0xB1;  // 添加标识符

            // 发送验证请求到 NFC 标签并检查响应
            String authResponse = FMUtil.byteToHex(nfcTechnology.transceive(subArray3));
            // Authentication counts as passed only when the reply's hex is exactly "AAAA".
            return "AAAA".equals(authResponse);
    }




    /**
     * Builds the plaintext command for the current controlType, ending with the four-byte tag
     * random passed in; the argument must have at least four bytes for the fixed frames. The
     * hex-string cases join their parts by concatenating hex strings and parsing the result back.
     */
    public final byte[] buildCommand(byte[] bytes) {
        switch (sdkSpec.controlBuilder.controlType) {

            // 32-byte frame: four header bytes with 0x02 as the fourth, 24 zero bytes, then
            // bytes[0..3].
            case 1100:
                return new byte[]{
                        0x00,
                        0x4A,
                        0x02,
                        0x02,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        bytes[0],bytes[1],bytes[2],bytes[3],
                };
            // Same layout as 1100 except that the fourth header byte is 0x03.
            case 1110:
            case 1111:
                return new byte[]{
                        0x00,
                        0x4A,
                        0x02,
                        0x03,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        0x00,0x00,0x00,0x00,
                        bytes[0],bytes[1],bytes[2],bytes[3],
                };

            // infoBlock, then 23 zero bytes, then the argument; with an empty infoBlock and four
            // bytes of random this is 27 bytes.
            case 1130:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(infoBlock)
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                        );

            // keyBlock, then sessionKey, then 7 zero bytes, then the argument.
            case 1170:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(keyBlock)
                                +ConvertUtils.bytes2HexString(sessionKey)
                                +ConvertUtils.bytes2HexString(new byte[7])
                                +ConvertUtils.bytes2HexString(bytes)
                );

            // serialBlock, then 23 zero bytes, then the argument.
            case 1180:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(serialBlock)
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            // No prefix, 23 zero bytes, then the argument, giving 27 bytes for a four-byte random;
            // 1300, 1320, 1340, 1360, 1370 and 1390 build the same frame.
            case 1190:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            case 1300:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            // Only 20 zero bytes here, so a four-byte random gives 24 bytes.
            case 1310:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[20])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            case 1320:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            // sessionKey, then 6 zero bytes, then the argument; 1350 is built the same way.
            case 1330:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(sessionKey)
                                +ConvertUtils.bytes2HexString(new byte[6])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            case 1340:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );

            case 1350:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(sessionKey)
                                +ConvertUtils.bytes2HexString(new byte[6])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            case 1360:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            case 1370:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            case 1390:
                return ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[23])
                                +ConvertUtils.bytes2HexString(bytes)
                );
            }
        // Types not listed, including 1380, fall through to the infoBlock array itself; runSession
        // replaces the 1380 frame after this call.
        return infoBlock;
    }

    //操作结束后的处理
    public final void handleResponse(byte[] result) {
        // The plaintext keeps a status byte at index 5, where 0 means success, so every branch
        // needs at least 6 decrypted bytes, and 1130 needs 8.
        byte[] resultDecrypt = EncryptUtils.Decrypt(result, sessionKey);
        switch (sdkSpec.controlBuilder.controlType) {
            // Bytes 6-7 form a state value: 1 posts 3100 and anything else 3110.
            case 1130 : {
                if(resultDecrypt[5] == 0)
                {
                    byte[] state = {resultDecrypt[6], resultDecrypt[7]};
                    int data = ConvertUtils.twoBytesToInteger(state);
                    postSuccess(data == 1 ? 3100 : 3110);
                } else {
                    postFailed(0, ConvertUtils.bytes2HexString(resultDecrypt));
                }
                break;
            }
            case 1170: {
                if (resultDecrypt[5] == 0) {
                    postSuccess(null);
                } else {
                    postFailed(0, ConvertUtils.bytes2HexString(resultDecrypt));
                }
                break;
            }
            // Byte 4 counts the payload plus the status byte, so length - 1 bytes are copied from
            // index 6; for example byte 4 = 5 copies indexes 6-9.
            case 1180:
                if (resultDecrypt[5] == 0) {
                    int length = resultDecrypt[4] -1;
                    byte[] version = new byte[length];
                    System.arraycopy(resultDecrypt,6,version,0,length);
                    Log.e("version",ConvertUtils.bytes2HexString(version));
                    // The payload goes through hex and EncodeUtils.fromHex before it is posted.
                    postSuccess(EncodeUtils.fromHex(ConvertUtils.bytes2HexString(version)));
                } else {
                    postFailed(0,ConvertUtils.bytes2HexString(resultDecrypt));
                }
                break;
            // Same extraction as 1180, but the payload is posted as a hex string.
            case 1190:
                if (resultDecrypt[5] == 0) {
                    int length = resultDecrypt[4] -1;
                    byte[] version = new byte[length];
                    System.arraycopy(resultDecrypt,6,version,0,length);
                    Log.e("version",ConvertUtils.bytes2HexString(version));
                    postSuccess(ConvertUtils.bytes2HexString(version));
                } else {
                    postFailed(0,ConvertUtils.bytes2HexString(resultDecrypt));
                }
                break;
            case 1100:
            case 1110:
            case 1111:
            case 1300:
                Log.e("",ConvertUtils.bytes2HexString(resultDecrypt));
                if(resultDecrypt[5] == 0){
                    postSuccess(null);
                }else{
                    postFailed(0,ConvertUtils.bytes2HexString(resultDecrypt));
                }
                break;
            // For other types the decrypted answer is also posted with code 0 before the final
            // result.
            default: {
                if (resultDecrypt[5] == 0) {

                    postOperate(0, ConvertUtils.bytes2HexString(resultDecrypt));
                    postSuccess(null);
                } else {

                    postOperate(0, ConvertUtils.bytes2HexString(resultDecrypt));
                    postFailed(0, ConvertUtils.bytes2HexString(resultDecrypt));
                }
            }
        }
    }

    /**
     * Reads the raw status frame and hands it to handleStatus, which calls back here until level
     * is at least 15.
     */
    public void readStatus() throws IOException {
        lastResponse = getNfcA().transceive(new byte[]{});
        handleStatus(getNfcA(),0, lastResponse);
    }

    public void runSession() {
        NfcA nfcTechnology = getNfcA();
        // A ten-second timeout covers the long charge-polling exchanges below.
        nfcTechnology.setTimeout(10000);
        // Opening frame of 32 bytes: header 0x00, 0x4A, 0x01, 0x00 followed by 28 zero bytes, sent
        // encrypted with sessionKey.
        byte[] zero = {0x00,0x4A,0x01,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,};
        Log.e("", ConvertUtils.bytes2HexString(zero));
        // Code -1 reports an outgoing plaintext frame and code 0 a decrypted reply; the rest of
        // this method follows the same pattern.
        postOperate(-1,ConvertUtils.bytes2HexString(zero));
        try {
            Thread.sleep(100);
            // This first reply is kept because its last four bytes become the tag random below.
            byte[] resultTag = nfcTechnology.transceive(EncryptUtils.Encrypt(zero, sessionKey));
            Log.e("jdoe resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.Decrypt(resultTag, sessionKey)));
            postOperate(0,ConvertUtils.bytes2HexString(EncryptUtils.Decrypt(resultTag, sessionKey)));
            byte[] resultDecrypt;
            // Polls a two-byte value at plaintext bytes 6-7 and reports each reading with code
            // 1510. The loop ends only when it reaches 2600 or when an exchange throws.
            int Rb = 0;
            while(Rb< 2600)
            {
                byte[] data = new byte[]{};
                byte[] result  = nfcTechnology.transceive(EncryptUtils.Encrypt(data, sessionKey));
                resultDecrypt = EncryptUtils.Decrypt(result,sessionKey);
                byte[] voltage = {resultDecrypt[6],resultDecrypt[7]};
                Rb = ConvertUtils.twoBytesToInteger(voltage);
                Log.e("jdoe recharge"+Rb,ConvertUtils.bytes2HexString(EncryptUtils.Decrypt(result,sessionKey)));
                postOperate(1510,""+Rb);
                Thread.sleep(5);
                if(Rb>=2600)
                    break;
            }

            // Taken from the raw, still-encrypted first reply, which must be at least four bytes
            // long.
            byte[] tagRandom = new byte[]{resultTag[resultTag.length-4],
                    resultTag[resultTag.length-3],
                    resultTag[resultTag.length-2],
                    resultTag[resultTag.length-1]};
            Thread.sleep(500);
            byte[] bytes = buildCommand(tagRandom);
            // For 1380 the frame is one byte parsed from authCode as a decimal -128..127, then 22
            // zero bytes, then the four random bytes. A non-numeric authCode throws
            // NumberFormatException, which lands in the generic failure branch below.
            if(sdkSpec.controlBuilder.controlType == 1380){
                bytes = ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(new byte[]{Byte.parseByte(sdkSpec.controlBuilder.authCode)})
                                +ConvertUtils.bytes2HexString(new byte[22])
                                +ConvertUtils.bytes2HexString(new byte[]{resultTag[resultTag.length-4]
                                ,resultTag[resultTag.length-3]
                                ,resultTag[resultTag.length-2]
                                ,resultTag[resultTag.length-1]})
                );
            }
            Log.e("-1",ConvertUtils.bytes2HexString(bytes));
            postOperate(-1,ConvertUtils.bytes2HexString(bytes));
            resultTag = nfcTechnology.transceive(EncryptUtils.Encrypt(bytes, sessionKey));
            // 1170 needs a second exchange, and its reply replaces resultTag, so handleResponse
            // only sees the answer to this key frame.
            if(sdkSpec.controlBuilder.controlType == 1170){
                // built from the first response's trailing four bytes
                byte[] key = ConvertUtils.hexString2Bytes(
                        ConvertUtils.bytes2HexString(new byte[]{})
                                +ConvertUtils.bytes2HexString(sessionKey)
                                +ConvertUtils.bytes2HexString(new byte[7])
                                +ConvertUtils.bytes2HexString(tagRandom)
                );
                Log.e("-1",ConvertUtils.bytes2HexString(key));
                postOperate(-1,ConvertUtils.bytes2HexString(key));
                resultTag = nfcTechnology.transceive(EncryptUtils.Encrypt(key, sessionKey));
            }
            Log.e("jdoe resultDecrypt", ConvertUtils.bytes2HexString(EncryptUtils.Decrypt(resultTag,sessionKey)));
            postOperate(0, ConvertUtils.bytes2HexString(EncryptUtils.Decrypt(resultTag, sessionKey)));
            // The tag is closed after the response is handled, and the catch below also closes it
            // on failure.
            handleResponse(resultTag);
            closeTags();
        } catch (Exception e) {
            e.printStackTrace();
            String message = "";

            // Lost tags and "Transceive failed" IO errors post code 0 with an empty message;
            // String.valueOf turns a null message into "null", so the contains check cannot throw.
            if (e instanceof TagLostException) {
                message = "";
                postFailed(0, message);
            } else if (e instanceof IOException && String.valueOf(e.getMessage()).contains("Transceive failed")) {
                message = "";
                postFailed(0, message);
            } else {
                // Any other exception posts the generic send-failure text.
                message = "发送指令失败";
                postFailed(0, message);
            }
            closeTags();
        }

    }

    //连接并认证
    public void connectAndAuthenticate() {
        // If the connection fails, code 2100 is posted and no worker thread is started.
        if (!connectNfc()) {
            postFailed(2100,context.getString(R.string.lock_sdk_connect_failed));
            return;
        }

        // The handler callback only spawns a thread, so the blocking transceive calls never run on
        // the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        int type = NfcALockSession.this.sdkSpec.controlBuilder.controlType;
                        boolean authSuccess;
                        try {
                            // Because readStatus recurses until level is at least 15, one call
                            // normally ends this loop. Level persists on the instance, so a later
                            // call on the same session skips polling once it is at least 5.
                            while(level < 5){
                                NfcALockSession.this.readStatus();
                            }
                            authSuccess = NfcALockSession.authenticateSession(NfcALockSession.this, NfcALockSession.this.getNfcA());
                        }  catch (Exception e) {
                            // Posts 2105 with the connect-failed text; the check below then also
                            // posts 2105 with the auth-failed text.
                            NfcALockSession.this.postFailed(2105, NfcALockSession.this.context.getString(R.string.lock_sdk_connect_failed));
                            authSuccess = false;
                        }
                        if (!authSuccess) {
                            NfcALockSession.this.postFailed(2105,NfcALockSession.this.context.getString(R.string.lock_sdk_auth_failed));
                            return;
                        }
                            // After authentication succeeds, code 4300 is posted and the command
                            // exchange runs on this same worker thread.
                            NfcALockSession.this.postOperate(4300,"");
                            NfcALockSession.this.runSession();
                    }
                }).start();
            }
        }, 0);
    }
}
