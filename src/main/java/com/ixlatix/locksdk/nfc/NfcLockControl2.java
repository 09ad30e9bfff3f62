/*
 * Drives a multi-step NFC-A exchange that transfers the payload bytes to a lock in 60-byte packets
 * and reports progress and failures through postOperate and postFailed. startLock connects and,
 * after a one-second handler delay, starts a worker thread. That thread runs checkAndHandshake,
 * handshake, resumeAfterCheck, verifyStep, verifyKey and sendPayload in that order, and each step
 * calls the next only on success. Between steps the lock is polled with the same two-byte read
 * until the third reply byte equals an expected status: 0x21 before sending and 0x29 after.
 * keyIndex, set by startLock, is sent in the handshake and must be echoed in both verification
 * replies.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.tech.NfcA;
import android.util.Log;

import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.Utils.ByteUtil;
import com.ixlatix.locksdk.Utils.ConvertUtils;

import static com.ixlatix.locksdk.command.LockConstant.LOCK_CHECK_SEND_COMMAND_FAILED;
import static com.ixlatix.locksdk.command.LockConstant.LOCK_CONNECT_FAILED;
import static com.ixlatix.locksdk.command.LockConstant.LOCK_CONTROL_EXCEPTION;
import static com.ixlatix.locksdk.command.LockConstant.LOCK_CONTROL_STEP_OPERRATION;
import static com.ixlatix.locksdk.command.LockConstant.LOCK_READ_PARAMETER_FAILED;
import static com.ixlatix.locksdk.command.LockConstant.LOCK_READ_RESULT_FAILED;

/**
 * Extends NfcLockBase, which supplies connectNfc, getNfcA, closeTags, handler, sdkSpec, context
 * and the post methods used throughout.
 */
public class NfcLockControl2 extends NfcLockBase{
    /**
     * Stored by reference from the constructor; its length sets the packet count, and a null value
     * makes handshake fail with LOCK_CONTROL_EXCEPTION when it reads the length.
     */
    public byte[] payload;
    public byte[] zeroBlock = new byte[]{0x00,0x00,0x00,0x00};
    public byte[] handshakeCommand = new byte[]{(byte)0xa2, (byte)0xf0, (byte)0xa1, 0x43, 0x00, (byte)0xc3};
    /**
     * Written by startLock before the worker starts; handshake sends it as the last byte, and both
     * verifyKey and the final check in sendPayload require it as byte 3 of the reply.
     */
    public byte keyIndex;


    public NfcLockControl2( Context context,byte[] payload) {
        super(context);
        this.payload = payload;
    }

    public void startLock(byte keyIndex) {
        boolean b = connectNfc();
        this.keyIndex = keyIndex;
        if (!b) {
            postFailed(LOCK_CONNECT_FAILED, context.getString(R.string.lock_sdk_connect_failed));
            return;
        }
        // The one-second pause runs on handler, and the blocking transceive calls then run on a
        // separate thread, which keeps them off the handler's thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int controlType = sdkSpec.controlBuilder.controlType;
                        checkAndHandshake();
                    }
                }).start();
            }
        }, 1000);
    }

    /**
     * Polls up to retryCount times, fetching a fresh NfcA with a 1500 ms timeout each round; a
     * match needs a reply longer than 4 bytes whose byte 2, read unsigned, equals status, so a
     * reply with 0x29 at index 2 satisfies status 0x29. An exception closes the tag and moves to
     * the next round without the 50 ms pause, so the method never throws and returns false when
     * the rounds run out.
     */
    public final boolean waitForStatus(int status,int retryCount){
        boolean flag = false;
        byte[] commad = new byte[]{0x30,(byte) 0xed};
        for(int i = 0;i < retryCount;i++){
            try{
                NfcA mNfc = getNfcA();
                mNfc.setTimeout(1500);
                Log.i("nfcLockSdk","判断状态是否是="+status+",发送="+ConvertUtils.bytes2HexString(commad));
                byte[] response = mNfc.transceive(commad);
                Log.i("nfcLockSdk","读取状态反馈="+ConvertUtils.bytes2HexString(response));
                if(response.length > 4){
                    int lockStatus = ByteUtil.unsignedByteToInt(response[2]);
                    if(lockStatus == status){
                        flag = true;
                        break;
                    }
                }
                Thread.sleep(50);
            }catch (Exception e){
                closeTags();
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Uses the same match rule as waitForStatus, but on the caller's NfcA, without setting a
     * timeout, and it stops at the first exception: it posts LOCK_CONTROL_EXCEPTION itself and
     * returns false, after which checkAndHandshake posts its own failure as well.
     */
    public final boolean checkStatus(NfcA mNfca,int status,int reryCount){
        byte[] commad = new byte[]{0x30,(byte) 0xed};
        boolean flag = false;
        for(int i = 0; i < reryCount; i++){
            Log.e("nfcLockSdk","检查状态是否是 = "+status+",发送"+ConvertUtils.bytes2HexString(commad));
            try{
                byte[] response = mNfca.transceive(commad);
                Log.e("nfcLockSdk","状态反馈 = "+ConvertUtils.bytes2HexString(response));
                if(response.length > 4){
                    int lockStatus = ByteUtil.unsignedByteToInt(response[2]);
                    if(lockStatus == status){
                        flag = true;
                        break;
                    }
                }
                Thread.sleep(50);
            }catch (Exception e){
                postFailed(LOCK_CONTROL_EXCEPTION,e.getMessage());
                e.printStackTrace();
                break;
            }
        }
        return flag;
    }

    /**
     * Runs after the handshake: it waits up to 300 polls for status 0x29, pauses for getDelayTime,
     * then continues to verifyStep; if the status never appears, only LOCK_READ_RESULT_FAILED is
     * posted.
     */
    public final void resumeAfterCheck() {
        if (waitForStatus(0x29, 300)) {
            postOperate(LOCK_CONTROL_STEP_OPERRATION, "检查是否可以发送数据");
            try {
                Thread.sleep(getDelayTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
            verifyStep();
        } else {
            postFailed(LOCK_READ_RESULT_FAILED, context.getString(R.string.lock_sdk_read_result_failed));
        }
    }
    /**
     * Works like waitForStatus(0x29, 2000) but sleeps 10 ms instead of 50 ms between polls; it
     * runs after the last packet and allows at least 20 s of sleeps while the lock finishes.
     */
    public final boolean waitForReady() {
        boolean flag = false;
        byte[] commad = new byte[]{0x30, (byte) 0xed};
        for (int i = 0; i < 2000; i++) {
            try {
                NfcA mNfca = getNfcA();
                mNfca.setTimeout(1500);
                Log.e("nfcLockSdk","判断状态是否是=41,发送="+ConvertUtils.bytes2HexString(commad));
                byte[] response = mNfca.transceive(commad);
                Log.e("nfcLockSdk","读取状态反馈="+ConvertUtils.bytes2HexString(response));
                if (response.length > 4) {
                    int lockStatus = ByteUtil.unsignedByteToInt(response[2]);
                    if (lockStatus == 0x29) {
                        flag = true;
                        break;
                    }
                }
                Thread.sleep(10);
            } catch (Exception e) {
                closeTags();
                e.printStackTrace();
            }
        }
        return flag;
    }

    // Delay in ms before verifying, depending on the control type code
    public final int getDelayTime() {
        int delayTime = 0;
        // With controlType 1110 the pause is 110 ms; codes 1100, 1170, 1180 and 1200 continue at
        // once, and any other code, such as 1300, waits 300 ms.
        switch (sdkSpec.controlBuilder.controlType) {
            case 1100:
            case 1170:
            case 1180:
            case 1200:
                delayTime = 0;
                break;
            case 1110:
                delayTime = 110;
                break;
            default:
                delayTime = 300;
                break;
        }
        return delayTime;
    }

    public final void verifyStep() {
        verifyKey();
    }

    /**
     * Reads with 0x30 0xf0 and continues to sendPayload only when the reply starts a1 5f 00
     * followed by keyIndex; a reply shorter than four bytes throws and is reported as
     * LOCK_CONTROL_EXCEPTION.
     */
    public final void verifyKey() {
        try {
            byte[] commad = new byte[]{0x30, (byte) 0xf0};
            Log.e("nfcLockSdk","读取状态="+ConvertUtils.bytes2HexString(commad));
            byte[] response = getNfcA().transceive(commad);
            Log.e("nfcLockSdk","状态反馈="+ConvertUtils.bytes2HexString(response));
            if (response[0] == (byte)0xa1 &&
                    response[1] == (byte)0x5f &&
                    response[2] == (byte)0x00 &&
                    response[3] == keyIndex) {
                sendPayload();
            } else {
                postFailed(LOCK_READ_PARAMETER_FAILED, context.getString(R.string.lock_sdk_set_key_failed));
            }
        } catch (Exception e) {
            postFailed(LOCK_CONTROL_EXCEPTION, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Entry point of the worker thread: the lock must report status 0x21 within 100 polls before
     * any handshake frame is sent.
     */
    public  void checkAndHandshake() {
        boolean ready = checkStatus(getNfcA(), 0x21, 100);
        if (ready) {
            handshake();
        } else {
            postFailed(LOCK_CHECK_SEND_COMMAND_FAILED, context.getString(R.string.lock_sdk_check_command_failed));
        }
    }

    public final void handshake() {
        try {
            NfcA nfca = getNfcA();
            int size;
            // The packet count is the payload length divided by 60, rounded up: 120 bytes give 2,
            // 130 bytes give 3, and an empty payload gives 0.
            if (payload.length % 60 == 0){
                size = payload.length / 60;
            }else {
                size = payload.length / 60 + 1;
            }
            Log.e("packetlength",""+size);
            byte[] length = ConvertUtils.integerTo2Bytes(size);
            byte[] handshake = new byte[]{(byte)0xa2, (byte)0xf0, (byte)0xa1, length[0], length[1],  keyIndex};
            postOperate(LOCK_CONTROL_STEP_OPERRATION, "发送握手指令");
            Log.i("nfcLockSdk", "发送握手指令 = " + ConvertUtils.bytes2HexString(handshake));
            // Neither this reply nor the end-of-handshake reply is checked; only an exception
            // stops the sequence, and success is judged later by the status poll in
            // resumeAfterCheck.
            byte[] reponse = nfca.transceive(handshake);
            Log.i("nfcLockSdk", "握手指令反馈 = " + ConvertUtils.bytes2HexString(reponse));
            byte[] hankshakeOver = new byte[]{(byte)0xa2,(byte) 0xff, 0x00, 0x00, 0x00, 0x00};
            Log.i("nfcLockSdk", "发送结束握手指令 = " + ConvertUtils.bytes2HexString(hankshakeOver));
            byte[] overResponse = nfca.transceive(hankshakeOver);
            Log.i("nfcLockSdk", "结束握手指令反馈 = " + ConvertUtils.bytes2HexString(overResponse));
            postOperate(LOCK_CONTROL_STEP_OPERRATION, "握手成功");
            resumeAfterCheck();
        } catch (Exception e) {
            postFailed(LOCK_CONTROL_EXCEPTION, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Counts consecutive failed sends of the current packet; it is reset after each packet that
     * goes through.
     */
    public int retryCount = 0;
    public final void sendPayload() {
        // If status 0x21 never appears, nothing is sent and LOCK_READ_RESULT_FAILED is posted at
        // the end.
        boolean ready = waitForStatus(0x21, 300);
        byte[] temp = new byte[payload.length];
        int length;
        if (payload.length%60!=0){
            length = payload.length/60+1;
        }else{
            length = payload.length/60;
        }
        for (int i = 0; i < payload.length; i++){
            temp[i] = payload[i];
        }
        byte[] indexByte = ConvertUtils.integerTo2Bytes(0);
        byte[] head;
        if (ready) {
            retryCount = 0;
            // i advances only after a send that does not throw, so a failed packet is retried in
            // place; ten consecutive failures abort with LOCK_READ_RESULT_FAILED.
            for (int i = 0; i < length; ) {
                try {
                    // Each frame is 67 bytes: a 5-byte header whose last byte is always 60, up to
                    // 60 data bytes at offsets 5..64, and two trailing bytes at 65..66.
                    byte[] content = new byte[67];
                    head = new byte[]{(byte) 0xa6, (byte) 0xf0, (byte) 0xff, (byte) 0xb1, (byte)60};
                    System.arraycopy(head, 0, content, 0, head.length);
                    if (i == length-1) {
                        // The last chunk copies only the remainder, so with 130 bytes the third
                        // packet takes bytes 120..129 and offsets 15..64 stay zero.
                        System.arraycopy(temp, i * 60, content, 5, payload.length - i * 60);
                    }else {
                        System.arraycopy(temp, i * 60, content, 5, 60);
                    }
                    // indexByte is built from 0 once, so every packet carries the same trailing
                    // pair, written in the reverse of integerTo2Bytes' order.
                    content[content.length - 2] = indexByte[1];
                    content[content.length - 1] = indexByte[0];
                    NfcA nfca = getNfcA();
                    nfca.transceive(content);
                    // The sleep sits inside the try, so an interrupt here counts as a failed send
                    // and the same packet is sent again.
                    Thread.sleep(50);
                    Log.e("nfcLockSdk", "send data: " + ConvertUtils.bytes2HexString(content));
                    Log.e("nfcLockSdk", "send count: " + i);
                    postOperate(LOCK_CONTROL_STEP_OPERRATION, "发送数据包:" + (i + 1));
                    i++;
                    retryCount = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("需要重新发送", "send count: " + i);
                    retryCount++;
                    if(retryCount>=10){
                        postFailed(LOCK_READ_RESULT_FAILED, context.getString(R.string.lock_sdk_read_result_failed));
                        return;
                    }
                }
            }
            // Posted with code 0 as soon as all packets are sent, before the lock confirms; the
            // confirmed result comes later as code 200.
            postOperate(0, context.getString(R.string.Update_succeeded));
            boolean waitReady = waitForReady();
            if (waitReady) {
                try {
                    byte[] commad = new byte[]{0x30, (byte) 0xf0};
                    Log.e("nfcLockSdk","读取状态="+ConvertUtils.bytes2HexString(commad));
                    byte[] response = getNfcA().transceive(commad);
                    Log.e("nfcLockSdk","状态反馈="+ConvertUtils.bytes2HexString(response));
                    // Final confirmation needs a reply starting aa 05 00 followed by keyIndex; any
                    // other reply posts LOCK_READ_PARAMETER_FAILED.
                    if (response[0] == (byte)0xaa &&
                            response[1] == (byte)0x05 &&
                            response[2] == (byte)0x00 &&
                            response[3] == keyIndex) {
                        postOperate(200, context.getString(R.string.Update_succeeded));
                    } else {
                        postFailed(LOCK_READ_PARAMETER_FAILED, context.getString(R.string.lock_sdk_set_key_failed));
                    }
                } catch (Exception e) {
                    postFailed(LOCK_CONTROL_EXCEPTION, e.getMessage());
                    e.printStackTrace();
                }
            }else{
                postFailed(LOCK_READ_PARAMETER_FAILED, context.getString(R.string.lock_sdk_set_key_failed));
            }
        } else {
            postFailed(LOCK_READ_RESULT_FAILED, context.getString(R.string.lock_sdk_read_result_failed));
        }
    }

}
