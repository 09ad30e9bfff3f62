/*
 * Maps a broadcast name to a lock type by case-sensitive prefix, falling back to UNKNOWN.
 */
package com.milalia.mkdkeruiaitelockunilib.entity;

/**
 * 科瑞艾特门锁类型，按广播名前缀区分
 */
public enum KeRuiAiTeLockType {
    MJSJG,
    HNTT,
    UNKNOWN;

    public static KeRuiAiTeLockType resolve(String broadcastName) {
        if (broadcastName == null || broadcastName.isEmpty()) {
            return UNKNOWN;
        }
        if (broadcastName.startsWith("MJSJG")) {
            return MJSJG;
        }
        // Example: "HNTT_01" gives HNTT, while "hntt01" or a name with leading spaces gives
        // UNKNOWN.
        if (broadcastName.startsWith("HNTT")) {
            return HNTT;
        }
        return UNKNOWN;
    }
}
