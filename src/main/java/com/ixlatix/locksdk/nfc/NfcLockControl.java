/*
 * Drives one NFC-A lock operation, chosen by sdkSpec.controlBuilder.controlType, and reports
 * progress and outcome through postOperate, postSuccess and postFailed. startControl connects,
 * waits one second, then on a new thread authenticates with a four-byte code. Most types then go
 * through three steps. checkThenSend polls the tag until its status byte reads 0x21. sendControl
 * writes the type's command frame, any payload frame and an ending frame. dispatchAfterCheck polls
 * for status 0x29, waits a type-specific delay and calls the type's result reader. The
 * type-to-frame, type-to-delay and type-to-reader switches must stay in step, and
 * LockControlSdk.isIsNew() picks the second byte of every frame.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.tech.NfcA;
import android.text.TextUtils;
import android.util.Log;

import com.ixlatix.locksdk.LockControlSdk;
import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;
import com.ixlatix.locksdk.Utils.ConvertUtils;
import com.ixlatix.locksdk.Utils.StringUtils;
import com.ixlatix.locksdk.command.LockParameter;

public class NfcLockControl extends NfcLockBase {
    public NfcLockControl(Context context) {
        super(context);
    }
    /**
     * Fallback returned by getAuthCodeBytes when authCode is empty or its conversion throws.
     */
    public byte[] defaultAuthCode = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /**
     * Six-byte frames chosen by getControlCommand and written as-is by sendControl. Their second
     * byte is fixed from LockControlSdk.isIsNew() when the instance is built, so changing that
     * flag later does not affect an existing NfcLockControl. The frames built inside the methods
     * read the flag on every call instead. The arrays are public and mutable, and whatever they
     * hold at send time is what goes to the tag.
     */
    public byte[] openCommand = new byte[]{(byte) 0xa2, LockControlSdk.isIsNew() ? (byte) 0x10 : (byte) 0xf8, (byte) 0x35, (byte) 0xcb, (byte) 0x00, (byte) 0x00};
    public byte[] closeCommand = new byte[]{(byte) 0xa2, LockControlSdk.isIsNew() ? (byte) 0x10 : (byte) 0xf8, (byte) 0x73, (byte) 0x8d, (byte) 0x00, (byte) 0x00};

    public byte[] authCommand = new byte[]{(byte) 0xa2, LockControlSdk.isIsNew() ? (byte) 0x10 : (byte) 0xf8, (byte) 0xa3, (byte) 0x5d, (byte) 0x00, (byte) 0x00};
    public byte[] setParameterCommand = new byte[]{(byte) 0xa2, LockControlSdk.isIsNew() ? (byte) 0x10 : (byte) 0xf8, (byte) 0xa5, (byte) 0x5b, (byte) 0x00, (byte) 0x00};
    public byte[] readParameterCommand = new byte[]{(byte) 0xa2, LockControlSdk.isIsNew() ? (byte) 0x10 : (byte)0xf8, (byte) 0xa6, (byte) 0x5a, (byte) 0x00, (byte) 0x00};
    public byte[] readVersionCommand = new byte[]{(byte) 0xa2, LockControlSdk.isIsNew() ? (byte) 0x10 : (byte)0xf8, (byte) 0xa4, (byte) 0x5c, (byte) 0x00, (byte) 0x00};
    public byte[] saveKeyCommand = new byte[]{(byte) 0xa2, !LockControlSdk.isIsNew() ? (byte) 0xf8 : (byte) 0x10, (byte) 0xa7, (byte) 0x5d, (byte) 0x00, (byte) 0x00};

    /**
     * 设置密钥
     */
    public static void runSetKey(NfcLockControl control) {
        // Only reached from startControl for type 1150. That path skips the status poll, the
        // ending frame and the after-check entirely.
        control.sendSetKey();
    }

    /**
     * 查看锁状态
     *
     * @param expectedStatus 期望的状态
     * @param count          查询次数
     */
    public final boolean waitForStatus(int expectedStatus, int count) {
        // Same query frame as isReadyToSend; the reply's third byte carries the status.
        byte[] get_state_command;
        if (LockControlSdk.isIsNew()) {
            get_state_command = new byte[]{(byte) 0x30, (byte) 0x08};
        } else {
            get_state_command = new byte[]{(byte) 0x30, (byte) 0xed};
        }

        for (int i = 0; i < count; i++) {
            try {
                // Each try sleeps 100 ms first, so the 150 tries used by dispatchAfterCheck spend
                // at least 15 seconds sleeping, plus up to 1500 ms per unanswered transceive.
                Thread.sleep(100);
                NfcA nfcA = getNfcA();
                nfcA.setTimeout(1500);
                System.out.println("下发查询状态=" + ConvertUtils.bytes2HexString(get_state_command));
                byte[] state_result = nfcA.transceive(get_state_command);
                System.out.println("命令执行反馈=" + ConvertUtils.bytes2HexString(state_result));
                // The reply needs at least five bytes. For example, a reply with 0x29 at index 2
                // meets dispatchAfterCheck's expectation.
                if (state_result.length > 4 && ByteUtil.unsignedByteToInt(state_result[2]) == expectedStatus) {
                    return true;
                }
            } catch (Exception e) {
                // Any failure, including a null reply reaching .length, ends the poll at once. The
                // tag is closed, 2130 is posted and false is returned, so the caller posts 2110 as
                // well.
                closeTags();
                postFailed(2130, "连接丢失");
                e.printStackTrace();
                break;
            }
        }
        return false;
    }

    public void checkThenSend() {
        // Polls up to 150 times for status 0x21 before writing anything; on timeout only 2115 is
        // posted and no frame is written.
        if (isReadyToSend(getNfcA(), 0x21, 150))
            sendControl();
        else
            postFailed(2115, context.getString(R.string.lock_sdk_check_command_failed));

    }

    /**
     * 验证权限
     *
     * @param nfcA
     * @param type 控制类型
     */
    public boolean authenticate(NfcA nfcA, int type) {
        String operateMsg = "";
        // 1160, which startControl finishes right after this check, shows its own message. 1170
        // returns true before posting or sending anything. Every other type shows the generic
        // authenticating message.
        if (type == 1160)
            operateMsg = String.format(context.getString(R.string.lock_sdk_nfc_in_operation), context.getString(R.string.lock_sdk_authorization));
        else if (type == 1170)
            return true;
        else operateMsg = context.getString(R.string.lock_sdk_nfc_authenticating);
        postOperate(4200, operateMsg);
        try {
            byte[] code = getAuthCodeBytes();
            // The frame is 0x1b followed by the four code bytes. A code array shorter than four
            // bytes throws here and the method returns false.
            byte[] authentication = {(byte) 0x1b, code[0], code[1], code[2], code[3]};
            byte[] auth_result = nfcA.transceive(authentication);
            if (auth_result == null || auth_result.length <= 1) return false;
            // Passes only when the reply has at least two bytes and both of the first two are
            // 0x00; any exception also yields false.
            return ByteUtil.unsignedByteToInt(auth_result[0]) == 0x00 && ByteUtil.unsignedByteToInt(auth_result[1]) == 0x00;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 查看锁状态是否可以发送命令
     *
     * @param nfcA
     * @param expectedStatus 期望的命令
     * @param count
     */
    public final boolean isReadyToSend(NfcA nfcA, int expectedStatus, int count) {
        byte[] get_state_command;
        if (LockControlSdk.isIsNew()) {
            get_state_command = new byte[]{(byte) 0x30, (byte) 0x08};
        } else {
            get_state_command = new byte[]{(byte) 0x30, (byte) 0xed};
        }

        // Unlike waitForStatus, there is no sleep between polls and no timeout is set, so the
        // tries run back to back.
        int retryCount = count;
        for (int i = 0; i < retryCount; i++) {
            try {
                System.out.println("检查是否可以发送=" + ConvertUtils.bytes2HexString(get_state_command));
                byte[] state_result = nfcA.transceive(get_state_command);
                System.out.println("检查反馈=" + ConvertUtils.bytes2HexString(state_result));
                // A null reply is skipped but still uses up one attempt.
                if (state_result == null) continue;
                if (state_result.length > 4 && ByteUtil.unsignedByteToInt(state_result[2]) == expectedStatus)
                    return true;
            } catch (Exception e) {
                // An exception posts 2120 and polling continues, so one run can post several 2120
                // failures before checkThenSend posts 2115.
                postFailed(2120, e.getMessage());
                e.printStackTrace();
                continue;
            }
        }
        return false;
    }

    /**
     * 下发控制命令后检查
     */
    public final void dispatchAfterCheck() {
        // Waits for status 0x29 after sendControl's writes. On timeout the result is never read.
        if (waitForStatus(0x29, 150)) {
            // Type-specific pause from getControlDelay, for example 110 ms for 1110 before the
            // close result is read.
            int delay = getControlDelay();
            try {
                Thread.sleep(delay);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dispatchControl();
        } else
            postFailed(2110, context.getString(R.string.lock_sdk_read_result_failed));
    }

    /**
     * 关锁
     */
    public final void sendCloseCommand() {
        try {
            // The result is read with the same two-byte query used by every reader; only how the
            // reply is interpreted differs per type.
            byte[] first_command = new byte[]{(byte) 0x30, LockControlSdk.isIsNew() ? (byte) 0x18 : (byte) 0xc1};
            postOperate(0, ConvertUtils.bytes2HexString(first_command));
            byte[] first_result = getNfcA().transceive(first_command);
            postOperate(-1, ConvertUtils.bytes2HexString(first_result));
            System.out.println("close result = " + ConvertUtils.bytes2HexString(first_result));
            // For reply byte pairs, 0xa3 0xa4 posts success and 0xa3 0xa5 posts 2145. Anything
            // else, including a reply under two bytes, posts 2140.
            if (first_result == null || first_result.length <= 1)
                postFailed(2140, context.getString(R.string.lock_sdk_close_failed));
            else if (ByteUtil.unsignedByteToInt(first_result[0]) == 0xa3 && ByteUtil.unsignedByteToInt(first_result[1]) == 0xa4) {
                postSuccess(null);
            } else if (ByteUtil.unsignedByteToInt(first_result[0]) == 0xa3 && ByteUtil.unsignedByteToInt(first_result[1]) == 0xa5) {
                postFailed(2145, context.getString(R.string.lock_sdk_close_already));
            } else
                postFailed(2140, context.getString(R.string.lock_sdk_close_failed));
        } catch (Exception e) {
            e.printStackTrace();
            postFailed(2140, context.getString(R.string.lock_sdk_close_failed));
        }
    }

    /**
     * 授权码字节，为空或无法解析时使用默认值
     */
    public final byte[] getAuthCodeBytes() {
        // An empty string or a throwing ByteUtil.toBytes both fall back to defaultAuthCode. The
        // length of what toBytes returns is not checked here.
        String authCode = sdkSpec.controlBuilder.authCode;
        byte[] codeBytes;
        try {
            if (!TextUtils.isEmpty(authCode))
                codeBytes = ByteUtil.toBytes(authCode);
            else codeBytes = defaultAuthCode;
        } catch (Exception e) {
            e.printStackTrace();
            codeBytes = defaultAuthCode;
        }
        return codeBytes;
    }

    public final byte[] getControlCommand() {
        // Maps controlType to the frame sendControl writes first: 1100 open, 1110 and 1111 close,
        // 1120 set parameter, 1140 read parameter, 1170 save key, 1180 read version.
        int type = sdkSpec.controlBuilder.controlType;
        byte[] controlCommand;
        switch (type) {
            case 1100:
                controlCommand = openCommand;
                break;
            case 1110:
            case 1111:
                controlCommand = closeCommand;
                break;
            case 1120:
                controlCommand = setParameterCommand;
                break;
            case 1140:
                controlCommand = readParameterCommand;
                break;
            case 1170:
                controlCommand = saveKeyCommand;
                break;
            case 1180:
                controlCommand = readVersionCommand;
                break;
            // Any other type writes authCommand, and dispatchControl routes the same types to
            // sendReadStatus, so the two defaults pair up.
            default:
                controlCommand = authCommand;
                break;
        }
        return controlCommand;
    }

    public final int getControlDelay() {
        int type = sdkSpec.controlBuilder.controlType;
        // Milliseconds slept between seeing status 0x29 and reading the result. It is 0 for 1100,
        // 1170 and 1180, and 110 for 1110 and 1111. Every other type, such as 1120 or 1140, gets
        // 300.
        switch (type) {
            default:
                return 300;
            case 1100:
            case 1170:
            case 1180:
                return 0;
            case 1110:
            case 1111:
                return 110;
        }
    }

    /**
     * 根据类型下发命令
     */
    public final void dispatchControl() {
        // Must match getControlCommand's mapping, because the reader chosen here interprets the
        // reply to the frame written for the same type.
        int type = sdkSpec.controlBuilder.controlType;
        switch (type) {
            case 1100:
                sendOpenCommand();
                break;
            case 1110:
            case 1111:
                sendCloseCommand();
                break;
            case 1120:
                sendSetParameter();
                break;
            case 1140:
                sendReadParameter();
                break;
            case 1170:
                sendSaveKey();
                break;
            case 1180:
                sendReadVersion();
                break;
            default:
                sendReadStatus();
                break;
        }
    }

    /**
     * Payload frame that sendControl writes right after saveKeyCommand for type 1170. Its second
     * byte is 0x11 or 0xf9, one above the control frames' 0x10 or 0xf8.
     */
    public final byte[] buildNewKeyCommand() {
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xa2;
        cmd[1] = LockControlSdk.isIsNew() ? (byte) 0x11 : (byte) 0xf9;
        String newKey = sdkSpec.controlBuilder.newAuthCode;
        // newAuthCode must be exactly eight characters, and the first four bytes of
        // ConvertUtils.hexString2Bytes(newKey) then fill cmd[2..5]. On a rejected key, 1170 is
        // posted and the frame is still returned with its last four bytes zero.
        if (StringUtils.isEmpty(newKey) || newKey.length() != 8)
            postFailed(1170, "密钥不符合规则");
        else {
            byte[] newKeyArr = ConvertUtils.hexString2Bytes(newKey);
            cmd[2] = newKeyArr[0];
            cmd[3] = newKeyArr[1];
            cmd[4] = newKeyArr[2];
            cmd[5] = newKeyArr[3];
        }
        return cmd;
    }

    /**
     * Payload frame that sendControl writes after setParameterCommand for type 1120. With a null
     * lockParameter, bytes 2 to 5 stay zero.
     */
    public final byte[] buildParameterCommand() {
        byte[] cmd = new byte[6];
        cmd[0] = (byte) 0xa2;
        cmd[1] = LockControlSdk.isIsNew() ? (byte) 0x11 : (byte) 0xf9;
        LockParameter lp = sdkSpec.controlBuilder.lockParameter;
        if (lp != null) {
            cmd[2] = (byte) lp.getRotateTime();
            cmd[3] = (byte) lp.getConstraintRotateTime();
            cmd[4] = (byte) lp.getStandstillTime();
            // The last byte is the three values summed and truncated to eight bits. For example,
            // rotate 100, constraint 100 and standstill 80 sum to 280, sent as 280 - 256 = 24
            // (0x18).
            cmd[5] = (byte) (lp.getRotateTime() + lp.getConstraintRotateTime() + lp.getStandstillTime());
        }
        return cmd;
    }

    /**
     * 发送开锁命令
     */
    public final void sendOpenCommand() {
        // Both operands are the same call, so the second byte is 0x18 when isIsNew() is true and
        // 0xc1 otherwise, as in the other readers.
        byte[] operate_command = new byte[]{(byte) 0x30, LockControlSdk.isIsNew() || LockControlSdk.isIsNew() ? (byte) 0x18 : (byte) 0xc1};
        try {
            postOperate(0, ConvertUtils.bytes2HexString(operate_command));
            byte[] operate_result = getNfcA().transceive(operate_command);
            postOperate(-1, ConvertUtils.bytes2HexString(operate_result));
            // Same reply rule as sendCloseCommand. 0xa3 0xa4 succeeds and 0xa3 0xa5 posts 2135;
            // anything else, or a reply under two bytes, posts 2130.
            if (operate_result == null || operate_result.length <= 1)
                postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
            else if (ByteUtil.unsignedByteToInt(operate_result[0]) == 0xa3 && ByteUtil.unsignedByteToInt(operate_result[1]) == 0xa4) {
                postSuccess(null);
            } else if (ByteUtil.unsignedByteToInt(operate_result[0]) == 0xa3 && ByteUtil.unsignedByteToInt(operate_result[1]) == 0xa5) {
                postFailed(2135, context.getString(R.string.lock_sdk_open_already));
            } else
                postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
        } catch (Exception e) {
            e.printStackTrace();
            postFailed(2130, context.getString(R.string.lock_sdk_open_failed));
        }
    }

    /**
     * 读取参数
     */
    public final void sendReadParameter() {
        byte[] command = new byte[]{(byte) 0x30, LockControlSdk.isIsNew() ? (byte) 0x18 : (byte) 0xc1};
        try {
            postOperate(0, ConvertUtils.bytes2HexString(command));
            byte[] result = getNfcA().transceive(command);
            postOperate(-1, ConvertUtils.bytes2HexString(result));

            // Needs at least four bytes: three values and a checksum.
            if (result == null || result.length <= 3)
                postFailed(2160, context.getString(R.string.lock_sdk_read_parameter_failed));
            else {
                // 第四个字节是前三个字节之和
                byte addedValue = (byte) (result[0] + result[1] + result[2]);
                // The byte sum wraps the same way as buildParameterCommand's. For example, 0x90 +
                // 0x80 + 0x05 = 0x115 is kept as 0x15, which must equal result[3].
                if (addedValue == result[3]) {
                    // Bytes 0, 1 and 2 are read as standstill, rotate and constraint in that
                    // order, and passed to LockParameter in that order with 0 as the fourth
                    // argument.
                    int standstillTime = ByteUtil.unsignedByteToInt(result[0]);
                    int rotateTime = ByteUtil.unsignedByteToInt(result[1]);
                    int constraintRotateTime = ByteUtil.unsignedByteToInt(result[2]);
                    postSuccess(new LockParameter(standstillTime, rotateTime, constraintRotateTime, 0));

                } else
                    postFailed(2160, context.getString(R.string.lock_sdk_read_parameter_failed));
            }
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    public final void sendReadStatus() {
        byte[] command = new byte[]{(byte) 0x30, LockControlSdk.isIsNew() ? (byte) 0x18 : (byte) 0xc1};
        try {
            postOperate(0, ConvertUtils.bytes2HexString(command));
            byte[] result = getNfcA().transceive(command);
            postOperate(-1, ConvertUtils.bytes2HexString(result));
            // Needs at least five bytes, although only the first two are compared.
            if (result == null || result.length <= 4)
                postFailed(2150, context.getString(R.string.lock_sdk_read_status_failed));
            else {
                // 0x53 0xad reports 3100, 0x63 0x9d reports 3110, and any other pair posts 2150.
                if (ByteUtil.unsignedByteToInt(result[0]) == 0x53 && ByteUtil.unsignedByteToInt(result[1]) == 0xad)
                    postSuccess(3100);
                else if (ByteUtil.unsignedByteToInt(result[0]) == 0x63 && ByteUtil.unsignedByteToInt(result[1]) == 0x9d)
                    postSuccess(3110);
                else
                    postFailed(2150, context.getString(R.string.lock_sdk_read_status_failed));

            }
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    public final void sendReadVersion() {
        byte[] command = new byte[]{(byte) 0x30, LockControlSdk.isIsNew() ? (byte) 0x18 : (byte) 0xc1};
        try {
            byte[] result = getNfcA().transceive(command);
            Log.e("###########","readVersionResult=" + ConvertUtils.bytes2HexString(result));

            // Takes exactly the first 16 bytes of a reply of 16 or more and posts them as a String
            // decoded with the platform default charset. A shorter reply posts 2160 with the
            // read-parameter message.
            if (result == null || result.length < 16)
                postFailed(2160, context.getString(R.string.lock_sdk_read_parameter_failed));
            else{
                byte[] doorSensorBytes = new byte[16];
                System.arraycopy(result, 0, doorSensorBytes, 0, 16);
                postSuccess(new String(doorSensorBytes));
            }

        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    public final void sendSaveKey() {
        byte[] command = new byte[]{(byte) 0x30, LockControlSdk.isIsNew() ? (byte) 0x18 : (byte) 0xc1};
        try {
            // There is no null or length check here, so a null or one-byte reply throws and the
            // catch posts 2120. Only 0xa3 0xa4 posts success.
            byte[] result = getNfcA().transceive(command);

            Log.e("###########","saveKeyResult=" + ConvertUtils.bytes2HexString(result));

            if (result[0] == (byte) 0xa3 && result[1] == (byte) 0xa4)
                postSuccess(null);
            else
                postFailed(2160, context.getString(R.string.lock_sdk_set_key_failed));
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 发送控制命令
     */
    public final void sendControl() {
        try {
            NfcA nfcA = getNfcA();
            byte[] control_command = getControlCommand();
            System.out.println("send command = " + ConvertUtils.bytes2HexString(control_command));
            postOperate(0, ConvertUtils.bytes2HexString(control_command));
            byte[] control_result = nfcA.transceive(control_command);
            postOperate(-1, ConvertUtils.bytes2HexString(control_result));

            int controlType = sdkSpec.controlBuilder.controlType;
            // Types 1120 and 1170 need a second frame carrying the payload, sent before the ending
            // frame. Its reply is only posted, never checked.
            if (controlType == 1120) {
                byte[] setCommand = buildParameterCommand();
                postOperate(0, ConvertUtils.bytes2HexString(setCommand));
                byte[] setResult = nfcA.transceive(setCommand);
                postOperate(-1, ConvertUtils.bytes2HexString(setResult));
            } else if (controlType == 1170) {
                byte[] setCommand = buildNewKeyCommand();
                String newKey = sdkSpec.controlBuilder.newAuthCode;
                if (StringUtils.isEmpty(newKey) || newKey.length() != 8)
                    return;
                postOperate(0, ConvertUtils.bytes2HexString(setCommand));
                byte[] setResult = nfcA.transceive(setCommand);
                postOperate(-1, ConvertUtils.bytes2HexString(setResult));
            }

            // The ending frame is written for every type, and its reply is also only posted. An
            // exception anywhere before this point lands in the catch as 2120 and never reaches
            // dispatchAfterCheck.
            byte[] ending_command = new byte[]{(byte) 0xa2, (byte) 0xff, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};  //结束
            postOperate(0, ConvertUtils.bytes2HexString(ending_command));
            byte[] ending_result = nfcA.transceive(ending_command);
            postOperate(-1, ConvertUtils.bytes2HexString(ending_result));

            // Short pause before dispatchAfterCheck starts its own 100 ms-spaced polling on this
            // same thread.
            Thread.sleep(100);
            dispatchAfterCheck();
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置锁参数
     */
    public final void sendSetParameter() {
        byte[] setParameterCommand = new byte[]{(byte) 0x30, LockControlSdk.isIsNew() ? (byte) 0x18 : (byte) 0xc1};
        try {
            postOperate(0, ConvertUtils.bytes2HexString(setParameterCommand));
            byte[] setResult = getNfcA().transceive(setParameterCommand);
            postOperate(-1, ConvertUtils.bytes2HexString(setResult));
            if (setResult == null || setResult.length <= 3)
                postFailed(2170, context.getString(R.string.lock_sdk_set_parameter_failed));
            else if (ByteUtil.unsignedByteToInt(setResult[0]) == 0xa3 && ByteUtil.unsignedByteToInt(setResult[1]) == 0xa4 &&
                    ByteUtil.unsignedByteToInt(setResult[2]) == 0x00 && ByteUtil.unsignedByteToInt(setResult[3]) == 0x00) {
                postSuccess(null);
            } else
                postFailed(2170, context.getString(R.string.lock_sdk_set_parameter_failed));
        } catch (Exception e) {
            postFailed(2120, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置密钥
     */
    public final void sendSetKey() {
        try {
            // Writes the new key in a single 0xa2 0xe5 frame, with no status poll and no isIsNew()
            // variant.
            String newCode = sdkSpec.controlBuilder.newAuthCode;
            if (!TextUtils.isEmpty(newCode)) {
                byte[] keyBytes = ByteUtil.toBytes(newCode);

                // Needs at least four characters, and keyBytes must hold four bytes, or the catch
                // posts 2180 with the exception text. A throwing ByteUtil.toBytes ends the same
                // way.
                if (newCode == null || newCode.length() <= 3)
                    postFailed(2180, context.getString(R.string.lock_sdk_set_key_failed));
                else {
                    byte[] setKeyCmd = new byte[]{(byte) 0xa2, (byte) 0xe5, keyBytes[0], keyBytes[1], keyBytes[2], keyBytes[3]};
                    byte[] setKeyResult = getNfcA().transceive(setKeyCmd);
                    // Success depends only on the first reply byte being 0x0a.
                    if (setKeyResult != null && ByteUtil.unsignedByteToInt(setKeyResult[0]) == 0x0a)
                        postSuccess(null);
                    else postFailed(2180, context.getString(R.string.lock_sdk_set_key_failed));
                }
            } else
                postFailed(2180, context.getString(R.string.lock_sdk_set_key_failed));

        } catch (Exception e) {
            postFailed(2180, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 连接后延时验证权限，再按控制类型下发命令
     */
    public void startControl() {
        // A failed connect posts 2100 and nothing else runs.
        boolean is_connect = connectNfc();
        if (!is_connect) {
            postFailed(2100, context.getString(R.string.lock_sdk_connect_failed));
            return;
        }
        // The one-second delay runs through handler. The work itself moves to a new thread because
        // transceive and the status polls can block for many seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int controlType = sdkSpec.controlBuilder.controlType;
                        if (!authenticate(getNfcA(), controlType)) {
                            postFailed(2105, context.getString(R.string.lock_sdk_auth_failed));
                            return;
                        }

                        // 1160 ends right after a successful authentication, without writing any
                        // command frame.
                        if(controlType == 1160){
                            postSuccess(null);
                            return;
                        }

                        // 4300 is posted before either branch. 1150 goes to runSetKey, and every
                        // other type goes through the poll, write and read chain.
                        String operateMsg = getOperationMessage();
                        postOperate(4300, operateMsg);
                        if(sdkSpec.controlBuilder.controlType == 1150)
                            runSetKey(NfcLockControl.this);
                        else
                            checkThenSend();

                    }
                }).start();
            }
        }, 1000);
    }
}
