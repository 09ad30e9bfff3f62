package com.milalia.mkdkeruiaitelockunilib.protocol.hntt;

import android.util.Log;

import com.milalia.mkdkeruiaitelockunilib.entity.ProtocolAction;
import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * HNTT 通信密钥协商（CMD 0x14–0x17），DES 密钥均为 8 字节：
 * <ol>
 *   <li>App → 锁 0x14：DES(initialKey, Ra)，Ra 为 App 的 8 字节随机数</li>
 *   <li>锁 → App 0x15：DES(initialKey, Ra + Rb)；Ra 不符说明初始密钥不一致，协商失败</li>
 *   <li>App → 锁 0x16：DES(initialKey, Rb)；双方得到通信密钥 DES(rootKey, Ra XOR Rb)</li>
 *   <li>锁 → App 0x17：DES(通信密钥, Ra)；与 Ra 相符则就绪，否则（含空 V）失败</li>
 * </ol>
 * 仅协商模式下完成步骤带 status 0 的结果；否则完成步骤不带结果，由调用方继续发送 CMD3。
 */
class HnttSession {
    static final int CMD_CHALLENGE = 0x14;
    static final int CMD_CHALLENGE_REPLY = 0x15;
    static final int CMD_CONFIRM = 0x16;
    static final int CMD_CONFIRM_REPLY = 0x17;
    private static final String TAG = "HnttSession";

    enum State {
        IDLE, WAIT_CHALLENGE_REPLY, WAIT_CONFIRM_REPLY, READY, FAILED
    }

    private final byte[] initialKey;
    private final byte[] rootKey;
    private final byte[] appRandom = new byte[8];
    private byte[] communicationKey;
    private boolean negotiationOnly;
    private State state = State.IDLE;

    HnttSession(String initialKey, String rootKey) {
        this.initialKey = keyBytes(initialKey);
        this.rootKey = keyBytes(rootKey);
    }

    /** 字符串密钥取 UTF-8 前 8 字节，不足补 0。 */
    static byte[] keyBytes(String key) {
        return Arrays.copyOf(key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8), 8);
    }

    void setNegotiationOnly(boolean negotiationOnly) {
        this.negotiationOnly = negotiationOnly;
    }

    ProtocolAction startNegotiation() {
        new SecureRandom().nextBytes(appRandom);
        state = State.WAIT_CHALLENGE_REPLY;
        return ProtocolAction.writeAndWait(HnttFrameCodec.encode(CMD_CHALLENGE, HnttDesCipher.encrypt(appRandom, initialKey)));
    }

    Object getState() {
        return state;
    }

    boolean isReady() {
        return state == State.READY;
    }

    boolean isFailed() {
        return state == State.FAILED;
    }

    byte[] getCommunicationKey() {
        return communicationKey;
    }

    ProtocolAction onNotify(int cmd, byte[] v) {
        if (cmd == CMD_CHALLENGE_REPLY && state == State.WAIT_CHALLENGE_REPLY) {
            byte[] plain = HnttDesCipher.decrypt(v, initialKey);
            if (plain.length < 16 || !Arrays.equals(Arrays.copyOf(plain, 8), appRandom)) {
                return fail("密钥协商失败：初始密钥不匹配");
            }
            byte[] lockRandom = Arrays.copyOfRange(plain, 8, 16);
            byte[] mixed = new byte[8];
            for (int i = 0; i < 8; i++) {
                mixed[i] = (byte) (appRandom[i] ^ lockRandom[i]);
            }
            communicationKey = HnttDesCipher.encrypt(mixed, rootKey);
            state = State.WAIT_CONFIRM_REPLY;
            return ProtocolAction.writeAndWait(HnttFrameCodec.encode(CMD_CONFIRM, HnttDesCipher.encrypt(lockRandom, initialKey)));
        }
        if (cmd == CMD_CONFIRM_REPLY && state == State.WAIT_CONFIRM_REPLY) {
            byte[] plain = HnttDesCipher.decrypt(v, communicationKey);
            if (plain.length < 8 || !Arrays.equals(Arrays.copyOf(plain, 8), appRandom)) {
                return fail("密钥协商失败：根密钥不匹配");
            }
            state = State.READY;
            Log.d(TAG, "negotiation complete");
            return negotiationOnly ? ProtocolAction.finish(new ResultEntity(0, "密钥协商成功")) : ProtocolAction.none();
        }
        return fail("密钥协商失败：意外的指令 0x" + Integer.toHexString(cmd));
    }

    private ProtocolAction fail(String message) {
        state = State.FAILED;
        communicationKey = null;
        Log.w(TAG, message);
        return ProtocolAction.error(new ResultEntity(7, message), new IllegalStateException(message));
    }
}
