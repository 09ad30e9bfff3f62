package com.milalia.mkdkeruiaitelockunilib.utils;

import android.util.Log;

/**
 * 日志开关：DEBUG 为 false 时不输出。
 */
public class LogUtils {
    public static boolean DEBUG = false;

    public static void LOG_I(String tag, String msg) {
        if (DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void LOG_D(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void LOG_E(String tag, String msg) {
        if (DEBUG) {
            Log.e(tag, msg);
        }
    }
}
