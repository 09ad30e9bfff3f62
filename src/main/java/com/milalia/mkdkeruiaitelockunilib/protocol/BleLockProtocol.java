/*
 * Per-lock-type BLE protocol: matches device names, turns an unlock request into a ProtocolAction,
 * and maps each notification payload to the next ProtocolAction.
 */
package com.milalia.mkdkeruiaitelockunilib.protocol;

import com.milalia.mkdkeruiaitelockunilib.entity.KeRuiAiTeLockType;
import com.milalia.mkdkeruiaitelockunilib.entity.OpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.ProtocolAction;

public interface BleLockProtocol {

    KeRuiAiTeLockType getType();

    boolean matches(String deviceName);

    ProtocolAction startOpenLock(OpenLockRequest request);

    ProtocolAction onNotify(byte[] value);
}
