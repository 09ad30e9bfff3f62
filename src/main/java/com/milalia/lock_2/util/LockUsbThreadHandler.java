/*
 * A Handler on a new started HandlerThread of the given name; quitting its looper ends the thread.
 */
package com.milalia.lock_2.util;

import android.os.Handler;
import android.os.HandlerThread;

public class LockUsbThreadHandler {
    public static Handler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new Handler(thread.getLooper());
    }
}
