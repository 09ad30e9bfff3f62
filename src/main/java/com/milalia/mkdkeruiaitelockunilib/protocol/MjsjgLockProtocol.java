/*
 * Runs the MJSJG unlock exchange. startOpenLock writes one frame built from the MAC and the
 * current time, then waits for a reply. onNotify decides success or failure from the reply's first
 * byte alone. Results use code 6 for success, 7 for failure, and 3 when no MAC is available.
 */
package com.milalia.mkdkeruiaitelockunilib.protocol;

import android.util.Log;

import com.milalia.mkdkeruiaitelockunilib.cmd.CmdUtils;
import com.milalia.mkdkeruiaitelockunilib.entity.KeRuiAiTeLockType;
import com.milalia.mkdkeruiaitelockunilib.entity.OpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.ProtocolAction;
import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;

import java.util.Collections;

/**
 * MJSJG 锁协议实现。
 *
 * <p>通知首字节 0x01 = 成功，其他值均为失败。</p>
 */
public class MjsjgLockProtocol implements BleLockProtocol {

    private static final String TAG = "MjsjgLockProtocol";

    private static final int MJSJG_RESULT_SUCCESS = 1;

    @Override
    public KeRuiAiTeLockType getType() {
        return KeRuiAiTeLockType.MJSJG;
    }

    @Override
    public boolean matches(String deviceName) {
        return KeRuiAiTeLockType.resolve(deviceName) == KeRuiAiTeLockType.MJSJG;
    }

    @Override
    public ProtocolAction startOpenLock(OpenLockRequest request) {
        // A null request yields an empty MAC, so it takes the same error path as a missing MAC
        // instead of being dereferenced.
        String mac = request != null ? request.getMac() : "";
        if (mac == null || mac.isEmpty()) {
            Log.e(TAG, "startOpenLock: mac is null or empty");
            return ProtocolAction.error(
                    new ResultEntity(3, "请先连接设备"),
                    new IllegalArgumentException("mac is null or empty"));
        }
        // 帧格式 4411 + mac + 时间 + ff
        String timeField = CmdUtils.getTime() + "ff";
        byte[] frame = CmdUtils.createSendByte("4411", mac, timeField);
        Log.d(TAG, "startOpenLock: mac=" + mac + ", timeField=" + timeField
                + ", frameLen=" + frame.length);

        // The request is non-null here because a null request was rejected above; the single frame
        // is written as a one-element list.
        return ProtocolAction.writeAndWait(Collections.singletonList(frame), request.getTimeoutMs());
    }

    @Override
    public ProtocolAction onNotify(byte[] value) {
        if (value == null || value.length == 0) {
            Log.w(TAG, "onNotify: empty content, ignored");
            return ProtocolAction.none();
        }

        // Masking reads the byte as 0–255, so 0x01 equals MJSJG_RESULT_SUCCESS and 0xFF becomes
        // 255 rather than -1; any value except 1 counts as failure.
        int firstByte = value[0] & 0xFF;
        Log.d(TAG, "onNotify: contentLen=" + value.length + ", firstByte=0x" + Integer.toHexString(firstByte));

        if (firstByte == MJSJG_RESULT_SUCCESS) {
            Log.d(TAG, "onNotify: unlock SUCCESS");
            return ProtocolAction.finish(new ResultEntity(6, "开锁成功"));
        }
        Log.d(TAG, "onNotify: unlock FAILED (firstByte=0x" + Integer.toHexString(firstByte) + ")");
        return ProtocolAction.finish(new ResultEntity(7, "开锁失败"));
    }
}
