/*
 * Stand-in for the uyumao SDK (not served): keeps whether the "ym6" collection is enabled.
 */
package com.uyumao.sdk;

import android.content.Context;

public class UYMManager {
    public static boolean ym6Enabled;

    public static void enableYm6(Context context, boolean enable) {
        ym6Enabled = enable;
    }
}
