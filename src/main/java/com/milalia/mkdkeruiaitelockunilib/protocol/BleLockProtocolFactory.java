/*
 * Picks a BleLockProtocol for a device name by resolving its KeRuiAiTeLockType and mapping that
 * type to an implementation. The instances returned are shared across calls rather than created
 * per call.
 */
package com.milalia.mkdkeruiaitelockunilib.protocol;

import android.util.Log;

import com.milalia.mkdkeruiaitelockunilib.entity.KeRuiAiTeLockType;
import com.milalia.mkdkeruiaitelockunilib.protocol.hntt.HnttLockProtocol;

/**
 * 协议工厂。按设备名分流到对应 {@link BleLockProtocol} 实现。
 *
 * <p>分流结果由 {@link KeRuiAiTeLockType#resolve(String)} 统一决定。</p>
 */
public final class BleLockProtocolFactory {

    private static final String TAG = "BleLockProtocolFactory";

    /**
     * One MJSJG instance is reused for every non-HNTT type; MjsjgLockProtocol has no instance
     * fields.
     */
    private static final MjsjgLockProtocol MJSJG = new MjsjgLockProtocol();

    private BleLockProtocolFactory() {
    }

    public static BleLockProtocol create(String deviceName) {
        KeRuiAiTeLockType type = KeRuiAiTeLockType.resolve(deviceName);
        BleLockProtocol protocol = createByType(type);
        Log.d(TAG, "create: deviceName=" + deviceName
                + " → type=" + type
                + " → " + protocol.getClass().getSimpleName());
        return protocol;
    }

    /**
     * Only HNTT gets its own implementation; every other type, including null, falls back to
     * MJSJG.
     */
    public static BleLockProtocol createByType(KeRuiAiTeLockType type) {
        if (type == KeRuiAiTeLockType.HNTT) {
            return HnttLockProtocol.INSTANCE;
        }
        return MJSJG;
    }
}
