/*
 * Static wrappers that send info, debug and error messages to the Android log under one fixed tag
 * shared by every caller.
 */
package com.milalia.lock_2.log;

import android.util.Log;

/**
 * desc : 日志管理器
 */

public final class MkdLog {
    public static boolean DEBUG = true;
    private static final String TAG = "MkdLockLog";

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
