package com.milalia.mkdelectronickeylib.entity;

/**
 * 缓存日志中的操作：开锁、关锁；其余字节为 UNKNOWN。
 */
public enum LogAction {
    OPEN_LOCK(1), CLOSE_LOCK(2), UNKNOWN(-1);

    private final int value;

    LogAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LogAction fromValue(int value) {
        for (LogAction action : values()) {
            if (action.value == value) {
                return action;
            }
        }
        return UNKNOWN;
    }
}
