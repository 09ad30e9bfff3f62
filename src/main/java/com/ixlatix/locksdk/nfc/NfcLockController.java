/*
 * Drives a lock through an NfcA tag link, with each step reported through postOperate (0 before a
 * frame is sent, -1 with the reply) and the outcome through postSuccess or postFailed.
 * connectAndRun connects, then after one second starts runCommandFlow on a new thread. That flow
 * waits until a read reply carries 0x21 in byte 2 and writes the auth code from the shared
 * NfcLockBase.controlBuilder. It then waits for 0x29, reads a challenge into the challenge field,
 * echoes it back, and sends the operation frame chosen by controlType. checkAndExecute then waits
 * for 0x29 again and dispatches to the read-back method for that controlType.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.text.TextUtils;
import android.util.Log;

import com.ixlatix.locksdk.LockControlSdk;
import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;
import com.ixlatix.locksdk.Utils.ConvertUtils;
import com.ixlatix.locksdk.Utils.StringUtils;
import com.ixlatix.locksdk.command.LockParameter;

public class NfcLockController extends NfcLockBase {


    public NfcLockController(Context context) {
        super(context);
    }

    /**
     * Fallback for getAuthCodeBytes when controlBuilder.authCode is empty or cannot be converted;
     * the array itself is returned, so writing into the result changes every later fallback.
     */
    public byte[] defaultAuthCode = new byte[]{0x00, 0x00, 0x00, 0x00};
    /**
     * The second byte of each operation frame is fixed when the controller is constructed, from
     * LockControlSdk.isIsNew(); changing that flag afterwards does not change these frames.
     */
    public byte[] openCommand = new byte[]{(byte) 0xA2, LockControlSdk.isIsNew()?(byte)0x10:(byte) 0xF8, 0x35, (byte) 0xCB, 0, 0};
    public byte[] closeCommand = new byte[]{(byte) 0xA2, LockControlSdk.isIsNew()?(byte)0x10:(byte) 0xF8, 0x73, (byte) 0x8D, 0, 0};
    public byte[] readStatusCommand = new byte[]{(byte) 0xA2, LockControlSdk.isIsNew()?(byte)0x10:(byte) 0xF8, (byte) 0xA3, (byte) 0x5D, 0, 0};
    public byte[] setParameterCommand = new byte[]{(byte) 0xA2, LockControlSdk.isIsNew()?(byte)0x10:(byte) 0xF8, (byte) 0xA5, (byte) 0x5B, 0, 0};
    public byte[] readParameterCommand = new byte[]{(byte) 0xA2, LockControlSdk.isIsNew()?(byte)0x10:(byte) 0xF8,(byte) 0xA6, (byte) 0x5A, 0, 0};
    public byte[] readVersionCommand = new byte[]{(byte) 0xA2, LockControlSdk.isIsNew()?(byte)0x10:(byte) 0xF8,(byte) 0xA4, (byte) 0x5C, 0, 0};
    public byte[] saveKeyCommand = new byte[]{(byte) 0xA2, LockControlSdk.isIsNew()?(byte)0x10:(byte) 0xF8,(byte) 0xA7, (byte) 0x5D, 0, 0};
    /**
     * Reply to the challenge read in runFullSequence; its first four bytes are echoed in two later
     * auth frames. It stays null until that read succeeds and keeps its value between runs.
     */
    public byte[] challenge;


    /**
     * 轮询状态
     */
    public final boolean pollStatus(int resultCode, int times) {
        // The read frame depends on LockControlSdk.isIsNew(); the same choice is made in
        // checkReadyToSend.
        byte[] checkCommand = LockControlSdk.isIsNew()?new byte[]{(byte) 0x30, 0x08}:new byte[]{(byte) 0x30, (byte) 0xED};
        // Each pass sleeps 20 ms before reading, so times = 150 spends at least 3 s sleeping on
        // top of the transceive time.
        for (int i = 0; i < times; i++) {
            try {
                Thread.sleep(20);
                NfcA nfcA = getNfcA();
                nfcA.setTimeout(3000);
                System.out.println("下发查询状态=" + ConvertUtils.bytes2HexString(checkCommand));
                byte[] result = nfcA.transceive(checkCommand);
                System.out.println("命令执行反馈="+ConvertUtils.bytes2HexString(result));
                // Ready only when the reply is longer than four bytes and its unsigned byte 2
                // equals resultCode; shorter replies just count as a miss and the loop retries.
                if (result.length > 4 && ByteUtil.unsignedByteToInt(result[2]) == resultCode) {
                    return true;
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, closes the tags and stops polling
                // at once, so the method returns false without posting a failure; callers post
                // their own.
                closeTags();
                e.printStackTrace();
                break;
            }
        }
        return false;
    }


    /**
     * 检测是否可以写入命令
     */
    public final boolean checkReadyToSend(NfcA nfcA, int resultCode, int times) {
        // Unlike pollStatus, this loop neither sleeps nor sets a timeout and uses the NfcA the
        // caller passes in.
        byte[] checkCommand = LockControlSdk.isIsNew()?new byte[]{(byte) 0x30, 0x08}:new byte[]{(byte) 0x30, (byte) 0xED};
        try {
            for (int i = 0; i < times; i++) {
                System.out.println("检查是否可以发送="+ ConvertUtils.bytes2HexString(checkCommand));
                byte[] result = nfcA.transceive(checkCommand);
                System.out.println("检查反馈="+ConvertUtils.bytes2HexString(result));
                if (result.length > 4 && ByteUtil.unsignedByteToInt(result[2]) == resultCode) {
                    return true;
                }
            }
        } catch (Exception e) {
            // No failure is posted here; an exception or exhausting all tries returns false and
            // leaves the report to the caller.
            e.printStackTrace();
            // Only a lost tag closes the connection; other exceptions leave it open.
            if (e instanceof TagLostException) {
                closeTags();
            }
        }
        return false;
    }

    /**
     * 检查并执行
     */
    public final void checkAndExecute() {
        // Waits up to 150 reads for status 0x29 before sleeping the per-type delay and reading the
        // lock's answer.
        if (pollStatus(0x29, 150)) {
            try {
                Thread.sleep(getDelayForType());
                dispatchCommand();
            } catch (Exception e) {
                // The dispatched methods catch their own errors, so this only catches an
                // interrupted sleep, and then nothing is posted.
                e.printStackTrace();
            }
        } else {
            postFailed(2110, context.getString(R.string.lock_sdk_read_result_failed));
        }
    }

    /**
     * Always returns an array; runFullSequence reads indexes 0 to 3, so a converted authCode must
     * yield at least four bytes.
     */
    public final byte[] getAuthCodeBytes() {
        byte[] authCodeBytes = defaultAuthCode;
        String authCode = NfcLockBase.controlBuilder.authCode;
        try {
            if (!TextUtils.isEmpty(authCode)) {
                authCodeBytes = ByteUtil.toBytes(authCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return authCodeBytes;
    }

    /**
     * Maps controlType to an operation frame; unknown types, including an unset one, fall through
     * to the status read. The cases must stay aligned with dispatchCommand and getDelayForType.
     */
    public final byte[] getCommandBytes() {
        switch (NfcLockBase.controlBuilder.controlType) {
            case 1100:
                return openCommand;
            case 1110:
            case 1111:
                return closeCommand;
            case 1120:
                return setParameterCommand;
            case 1140:
                return readParameterCommand;
            case 1150:
            case 1170:
                return saveKeyCommand;
            case 1180:
                return readVersionCommand;
            default:
                return readStatusCommand;
        }
    }

    /**
     * Milliseconds to wait after status 0x29 before reading the result: for example 1100 gives 0,
     * 1110 gives 110, and 1111 or 1120 keep the default 300.
     */
    public final int getDelayForType() {
        int time = 300;
        switch (NfcLockBase.controlBuilder.controlType) {
            case 1100:
            case 1150:
            case 1170:
            case 1180:
                time = 0;
                break;
            case 1110:
                time = 110;
                break;
            default:
                break;
        }
        return time;
    }

    /**
     * Picks the method that reads and interprets the lock's reply for the operation sent in
     * runFullSequence.
     */
    public final void dispatchCommand() {
        int controlType = NfcLockBase.controlBuilder.controlType;
        switch (controlType) {
            case 1100:
                openLock();
                break;
            case 1110:
            case 1111:
                closeLock();
                break;
            case 1120:
                setParameter();
                break;
            case 1140:
                readParameter();
                break;
            case 1150:
            case 1170:
                saveKey();
                break;
            case 1180:
                readVersion();
                break;
            default:
                readStatus();
                break;
        }
    }

    /**
     * Frame sent after the operation frame when controlType is 1150; the four payload bytes come
     * from newAuthCode read as hex.
     */
    public final byte[] buildNewKeyCommand() {
        byte[] newKeyCommand = new byte[6];
        newKeyCommand[0] = (byte) 0xA2;
        newKeyCommand[1] = LockControlSdk.isIsNew()?(byte) 0x11:(byte)0xF9;
        String newKey = NfcLockBase.controlBuilder.newAuthCode;
        // Exactly eight characters are required so the hex conversion yields four bytes; otherwise
        // a 1170 failure is posted and null is returned so no key frame is sent.
        if (!StringUtils.isEmpty(newKey) && newKey.length() == 8) {
            byte[] newKeyBytes = ConvertUtils.hexString2Bytes(newKey);
            newKeyCommand[2] = newKeyBytes[0];
            newKeyCommand[3] = newKeyBytes[1];
            newKeyCommand[4] = newKeyBytes[2];
            newKeyCommand[5] = newKeyBytes[3];
        } else {
            postFailed(1170, "密钥不符合规则");
            return null;
        }
        return newKeyCommand;
    }

    /**
     * Frame sent after the operation frame when controlType is 1120.
     */
    public final byte[] buildParameterCommand() {
        byte[] parameterCommand = new byte[6];
        parameterCommand[0] = (byte) 0xA2;
        parameterCommand[1] = LockControlSdk.isIsNew()?(byte) 0x11:(byte)0xF9;
        LockParameter lockParameter = NfcLockBase.controlBuilder.lockParameter;
        if (lockParameter != null) {
            // Each value is cut to its low eight bits by the cast.
            parameterCommand[2] = (byte) lockParameter.getRotateTime();
            parameterCommand[3] = (byte) lockParameter.getConstraintRotateTime();
            parameterCommand[4] = (byte) lockParameter.getStandstillTime();
            // Byte 5 is the sum of the three values cut to eight bits, the same check
            // readParameter applies: 100 + 50 + 120 = 270 gives 270 - 256 = 14 (0x0E). With a null
            // lockParameter all four payload bytes stay zero.
            parameterCommand[5] = (byte) (lockParameter.getRotateTime() + lockParameter.getConstraintRotateTime() + lockParameter.getStandstillTime());
        }
        return parameterCommand;
    }

    /**
     * 开锁
     */
    public final void openLock() {
        // Every dispatched method sends one read frame whose second byte depends on
        // LockControlSdk.isIsNew() and then interprets the reply.
        byte[] openResult;
        if(LockControlSdk.isIsNew()||LockControlSdk.isIsNew()){
            openResult = new byte[]{(byte) 0x30, (byte) 0x18};
        }else{
            openResult = new byte[]{(byte) 0x30, (byte) 0xC1};
        }

        try {
            postOperate(0, ConvertUtils.bytes2HexString(openResult));
            NfcA nfcA = getNfcA();
            byte[] result = nfcA.transceive(openResult);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            if (result != null && result.length > 1) {
                // Reply A3 A4 is success, A3 A5 is failure 2130, A3 A6 is failure 2135 with the
                // already-open text, and any other reply is 2130.
                if (ByteUtil.unsignedByteToInt(result[0]) == 0xA3 && ByteUtil.unsignedByteToInt(result[1]) == 0xA4) {
                    postSuccess(null);
                } else if (ByteUtil.unsignedByteToInt(result[0]) == 0xA3 && ByteUtil.unsignedByteToInt(result[1]) == 0xA5) {
                    postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
                } else if (ByteUtil.unsignedByteToInt(result[0]) == 0xA3 && ByteUtil.unsignedByteToInt(result[1]) == 0xA6) {
                    postFailed(2135, context.getString(R.string.lock_sdk_open_already));
                } else {
                    postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
                }
            } else {
                postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
            }
        } catch (Exception e) {
            e.printStackTrace();
            postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
        }
    }

    /**
     * 关锁
     */
    public final void closeLock() {
        byte[] closeResult;
        if(LockControlSdk.isIsNew()){
            closeResult = new byte[]{(byte) 0x30, (byte) 0x18};
        }else{
            closeResult = new byte[]{(byte) 0x30, (byte) 0xC1};
        }

        try {
            postOperate(0, ConvertUtils.bytes2HexString(closeResult));
            NfcA nfcA = getNfcA();
            byte[] result = nfcA.transceive(closeResult);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            System.out.println("close result = "+ConvertUtils.bytes2HexString(result));
            if (result != null && result.length > 1) {
                // Here A3 A4 is success and A3 A5 is reported as 2145 with the already-closed
                // text; any other reply, a short reply or an exception gives 2140.
                if (ByteUtil.unsignedByteToInt(result[0]) == 0xA3 && ByteUtil.unsignedByteToInt(result[1]) == 0xA4) {
                    postSuccess(null);
                } else if (ByteUtil.unsignedByteToInt(result[0]) == 0xA3 && ByteUtil.unsignedByteToInt(result[1]) == 0xA5) {
                    postFailed(2145, context.getString(R.string.lock_sdk_close_already));
                } else {
                    postFailed(2140, context.getString(R.string.lock_sdk_close_failed));
                }
            } else {
                postFailed(2140, context.getString(R.string.lock_sdk_close_failed));
            }
        } catch (Exception e) {
            e.printStackTrace();
            postFailed(2140, context.getString(R.string.lock_sdk_close_failed));
        }
    }

    /**
     * 读取状态
     */
    public final void readStatus() {
        try {
            byte[] readResult;
            if(LockControlSdk.isIsNew()){
                readResult = new byte[]{(byte) 0x30, (byte) 0x18};
            }else{
                readResult = new byte[]{(byte) 0x30, (byte) 0xC1};
            }

            postOperate(0, ConvertUtils.bytes2HexString(readResult));
            NfcA nfcA = getNfcA();
            byte[] result = nfcA.transceive(readResult);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            // At least five bytes are needed. A reply starting 53 AD reports 3100, and one
            // starting 63 9D reports 3110.
            if (result != null && result.length > 4) {
                if (ByteUtil.unsignedByteToInt(result[0]) == 0x53 && ByteUtil.unsignedByteToInt(result[1]) == 0xAD) {
                    postSuccess(3100);
                } else if (ByteUtil.unsignedByteToInt(result[0]) == 0x63 && ByteUtil.unsignedByteToInt(result[1]) == 0x9d) {
                    postSuccess(3110);
                } else {
                    postFailed(2150, context.getString(R.string.lock_sdk_read_status_failed));
                }
            } else {
                postFailed(2150, context.getString(R.string.lock_sdk_read_status_failed));
            }
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 读取参数
     */
    public final void readParameter() {
        try {
            byte[] readParameterResult;
            if(LockControlSdk.isIsNew()){
                readParameterResult = new byte[]{(byte) 0x30, (byte) 0x18};
            }else{
                readParameterResult = new byte[]{(byte) 0x30, (byte) 0xC1};
            }

            postOperate(0, ConvertUtils.bytes2HexString(readParameterResult));
            NfcA nfcA = getNfcA();
            byte[] result = nfcA.transceive(readParameterResult);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            if (result != null && result.length > 3) {
                // 第四个字节为前三个字节之和的校验
                if (((byte) (result[0] + result[1] + result[2])) == result[3]) {
                    // The three values are read back unsigned, so 0xC8 becomes 200 rather than
                    // -56; the fourth constructor argument is always 0 here.
                    LockParameter lockParameter = new LockParameter(ByteUtil.unsignedByteToInt(result[0]), ByteUtil.unsignedByteToInt(result[1]), ByteUtil.unsignedByteToInt(result[2]), 0);
                    postSuccess(lockParameter);
                } else {
                    postFailed(2160, context.getString(R.string.lock_sdk_read_parameter_failed));
                }
            } else {
                postFailed(2160, context.getString(R.string.lock_sdk_read_parameter_failed));
            }
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置参数
     */
    public final void setParameter() {
        try {
            byte[] setParameterResult;
            if(LockControlSdk.isIsNew()){
                setParameterResult = new byte[]{(byte) 0x30, (byte) 0x18};
            }else{
                setParameterResult = new byte[]{(byte) 0x30, (byte) 0xC1};
            }

            postOperate(0, ConvertUtils.bytes2HexString(setParameterResult));
            NfcA nfcA = getNfcA();
            byte[] result = nfcA.transceive(setParameterResult);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            if (result != null && result.length > 3) {
                // Success needs the exact four bytes A3 A4 00 00; anything else, or fewer than
                // four bytes, gives 2170.
                if (ByteUtil.unsignedByteToInt(result[0]) == 0xA3 && ByteUtil.unsignedByteToInt(result[1]) == 0xA4
                        && ByteUtil.unsignedByteToInt(result[2]) == 0x00
                        && ByteUtil.unsignedByteToInt(result[3]) == 0x00) {
                    postSuccess(null);
                } else {
                    postFailed(2170, context.getString(R.string.lock_sdk_set_parameter_failed));
                }
            } else {
                postFailed(2170, context.getString(R.string.lock_sdk_set_parameter_failed));
            }
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置密钥
     */
    public final void saveKey() {
        try {
            byte[] saveKeyResult;
            if(LockControlSdk.isIsNew()){
                saveKeyResult = new byte[]{(byte) 0x30, (byte) 0x18};
            }else{
                saveKeyResult = new byte[]{(byte) 0x30, (byte) 0xC1};
            }

            postOperate(0, ConvertUtils.bytes2HexString(saveKeyResult));
            NfcA nfcA = getNfcA();
            byte[] result = nfcA.transceive(saveKeyResult);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            Log.e("###########", "saveKeyResult=" + ConvertUtils.bytes2HexString(result));
            // The reply length is not checked first; a reply shorter than two bytes throws, which
            // the catch reports as 2120.
            if (result[0] == (byte) 0xA3 && result[1] == (byte) 0xA4) {
                postSuccess(null);
            } else {
                postFailed(2160, context.getString(R.string.lock_sdk_set_key_failed));
            }

        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 读取版本
     */
    public final void readVersion() {
        try {
            byte[] readVersionResult;
            if(LockControlSdk.isIsNew()){
                readVersionResult = new byte[]{(byte) 0x30, (byte) 0x18};
            }else{
                readVersionResult = new byte[]{(byte) 0x30, (byte) 0xC1};
            }

            postOperate(0, ConvertUtils.bytes2HexString(readVersionResult));
            NfcA nfcA = getNfcA();
            byte[] result = nfcA.transceive(readVersionResult);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            Log.e("###########", "readVersionResult=" + ConvertUtils.bytes2HexString(result));
            // The first twelve bytes become the version text using the platform default charset;
            // any bytes past twelve are ignored.
            if (result != null && result.length >= 12) {
                byte[] versionBytes = new byte[12];
                System.arraycopy(result, 0, versionBytes, 0, 12);
                String version = new String(versionBytes);
                postSuccess(version);
            } else {
                postFailed(2160, context.getString(R.string.lock_sdk_read_parameter_failed));
            }
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Entry point run on the worker thread started by connectAndRun, so the blocking transceive
     * calls stay off the handler's thread.
     */
    public void runCommandFlow() {
        NfcA nfcA = getNfcA();
        if (checkReadyToSend(nfcA, 0x21, 150)) {
            runFullSequence();
        } else {
            postFailed(2115, context.getString(R.string.lock_sdk_check_command_failed));
        }
    }

    public final void runFullSequence() {
        try {

            NfcA nfcA = getNfcA();

            // Opening exchange: a fixed prepare frame, the auth code frame, then the A2 FF frame.
            // The replies are only reported, not checked.
            byte[] prepareCommand = new byte[]{(byte) 0xA2, (byte) 0xF8, 0x03, 0x07, 0, 0};
            postOperate(0, ConvertUtils.bytes2HexString(prepareCommand));
            byte[] prepareResponse = nfcA.transceive(prepareCommand);
            postOperate(-1, ConvertUtils.bytes2HexString(prepareResponse));

            // 下发认证码
            byte[] authCodeBytes = getAuthCodeBytes();
            byte[] authCommand = new byte[]{(byte) 0xA2, (byte) 0xF9, authCodeBytes[0], authCodeBytes[1], authCodeBytes[2], authCodeBytes[3]};
            postOperate(0, ConvertUtils.bytes2HexString(authCommand));
            byte[] resultAuth = nfcA.transceive(authCommand);
            postOperate(-1, ConvertUtils.bytes2HexString(resultAuth));

            byte[] receiveCommand = new byte[]{(byte) 0xA2, (byte) 0xFF, 0, 0, 0, 0};
            postOperate(0, ConvertUtils.bytes2HexString(receiveCommand));
            byte[] resultReceive = nfcA.transceive(receiveCommand);
            postOperate(-1, ConvertUtils.bytes2HexString(resultReceive));

            // Status 0x29 must appear before the challenge can be read; otherwise the run stops
            // with failure 2120.
            boolean pollStatus = pollStatus(0x29, 150);

            if (pollStatus) {
                // 读取令牌，后续命令都带上它
                byte[] readChallengeCommand = new byte[]{(byte) 0x30, (byte) 0x08};
                postOperate(0, ConvertUtils.bytes2HexString(readChallengeCommand));
                // The full reply is kept, and bytes 0 to 3 are used later, so it must be at least
                // four bytes long.
                challenge = nfcA.transceive(readChallengeCommand);
                postOperate(-1, ConvertUtils.bytes2HexString(challenge));
                Log.e("wjc","充电");
                // After the challenge read, the tag must again report 0x21 within 100 reads before
                // the run goes on.
                boolean isReady = checkReadyToSend(getNfcA(), 0x21, 100);
                if (!isReady) {
                    postFailed(2120, "充电未完成");
                    return;
                }
            } else {
                postFailed(2120, "获取令牌失败");
                return;
            }

            // Second exchange: a different prepare frame, then the challenge echoed as the auth
            // payload, then A2 FF.
            byte[] challengePrepareCommand = new byte[]{(byte) 0xA2, (byte) 0xF8, 0x01, 0x09, 0, 0};
            postOperate(0, ConvertUtils.bytes2HexString(challengePrepareCommand));
            byte[] challengePrepareResponse = nfcA.transceive(challengePrepareCommand);
            postOperate(-1, ConvertUtils.bytes2HexString(challengePrepareResponse));


            byte[] authCommand3 = new byte[]{(byte) 0xA2, (byte) 0xF9, challenge[0], challenge[1], challenge[2], challenge[3]};
            postOperate(0, ConvertUtils.bytes2HexString(authCommand3));
            byte[] resultAuthO = nfcA.transceive(authCommand3);
            postOperate(-1, ConvertUtils.bytes2HexString(resultAuthO));

            byte[] receiveCommandO = new byte[]{(byte) 0xA2, (byte) 0xFF, 0, 0, 0, 0};
            postOperate(0, ConvertUtils.bytes2HexString(receiveCommandO));
            byte[] resultReceiveO = nfcA.transceive(receiveCommandO);
            postOperate(-1, ConvertUtils.bytes2HexString(resultReceiveO));

            // Gives the lock 300 ms before polling again. If polling fails here, the reply check
            // is skipped and the run continues to the readiness check.
            Thread.sleep(300);
            if (pollStatus(0x29, 150)) {
                byte[] readBatteryCommand = new byte[]{(byte) 0x30, (byte) 0xC1};
                postOperate(0, ConvertUtils.bytes2HexString(readBatteryCommand));
                byte[] result = nfcA.transceive(readBatteryCommand);
                postOperate(-1, ConvertUtils.bytes2HexString(result));
                // Byte 1 of this reply must be 0xA1, or the run stops with failure 2120.
                if (result[1] != (byte) 0xA1) {
                    postFailed(2120, "充电未完成");
                    return;
                }
            }

            // The operation frame from getCommandBytes goes out only after another 0x21 ready
            // state within 150 reads.
            boolean isReady = checkReadyToSend(getNfcA(), 0x21, 150);
            if (isReady) {
                byte[] command = getCommandBytes();
                postOperate(0, ConvertUtils.bytes2HexString(command));
                System.out.println("send command = "+ConvertUtils.bytes2HexString(command));
                byte[] result3 = nfcA.transceive(command);
                postOperate(-1, ConvertUtils.bytes2HexString(result3));
            } else {
                postFailed(2120, "读取状态失败");
                return;
            }
            // The challenge is echoed once more after the operation frame; 1120 and 1150 then add
            // a payload frame, while 1170 shares saveKeyCommand but sends none.
            byte[] authCommand2 = new byte[]{(byte) 0xA2, (byte) 0xF9, challenge[0], challenge[1], challenge[2], challenge[3]};
            postOperate(0, ConvertUtils.bytes2HexString(authCommand2));
            byte[] result4 = nfcA.transceive(authCommand2);
            postOperate(-1, ConvertUtils.bytes2HexString(result4));

            int controlType = NfcLockBase.controlBuilder.controlType;
            if (controlType == 1120) {
                byte[] parameterCommand = buildParameterCommand();
                postOperate(0, ConvertUtils.bytes2HexString(parameterCommand));
                byte[] result5 = nfcA.transceive(parameterCommand);
                postOperate(-1, ConvertUtils.bytes2HexString(result5));
            } else if (controlType == 1150) {
                byte[] newKeyCommand = buildNewKeyCommand();
                if (newKeyCommand == null) {
                    return;
                }
                postOperate(0, ConvertUtils.bytes2HexString(newKeyCommand));
                byte[] result6 = nfcA.transceive(newKeyCommand);
                postOperate(-1, ConvertUtils.bytes2HexString(result6));
            }

            // A final A2 FF frame and a 300 ms pause come before checkAndExecute waits for status
            // 0x29 and reads the result.
            byte[] receiveCommand2 = new byte[]{(byte) 0xA2, (byte) 0xFF, 0, 0, 0, 0};
            postOperate(0, ConvertUtils.bytes2HexString(receiveCommand2));
            byte[] resultReceive2 = nfcA.transceive(receiveCommand2);
            postOperate(-1, ConvertUtils.bytes2HexString(resultReceive2));
            Thread.sleep(300);
            checkAndExecute();
        } catch (Exception e) {
            // Any exception in the sequence, including a short challenge or reply array, is
            // reported as 2120 with the exception message.
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void connectAndRun() {
        // On success the flow starts after a 1000 ms handler delay on a new thread; if the
        // connection fails, 2100 is posted and nothing else runs.
        if (connectNfc()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runCommandFlow();
                        }
                    }).start();
                }
            }, 1000);
        } else {
            postFailed(2100, context.getString(R.string.lock_sdk_connect_failed));
        }
    }

}
