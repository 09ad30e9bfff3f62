/*
 * Log output of the lock library, shown only while WLSAPI.setDebug(true) is on.
 */
package com.bl.blelibrary.utils;

import android.util.Log;

import com.bl.blelibrary.WLSAPI;

public class Logger {
    public static void show(String tag, String message) {
        show(tag, message, Log.DEBUG);
    }

    /** level: an android.util.Log priority. */
    public static void show(String tag, String message, int level) {
        if (WLSAPI.isShowLog) {
            Log.println(level, tag, message);
        }
    }
}
