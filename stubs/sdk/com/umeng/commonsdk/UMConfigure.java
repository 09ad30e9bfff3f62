/*
 * Stand-in for the UMeng common SDK (not served): keeps the configuration it receives and counts
 * as initialised once init ran with an app key; no server.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static boolean logEnabled;
    public static boolean encryptEnabled;
    public static String appKey;
    public static String channel;
    public static boolean policyGranted;
    private static boolean initialized;

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setEncryptEnabled(boolean enabled) {
        encryptEnabled = enabled;
    }

    public static void preInit(Context context, String key, String channelName) {
        appKey = key;
        channel = channelName;
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        policyGranted = granted;
    }

    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        appKey = key;
        channel = channelName;
        initialized = key != null && !key.isEmpty();
    }

    public static boolean getInitStatus() {
        return initialized;
    }
}
