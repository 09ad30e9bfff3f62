/*
 * Stand-in for the UMeng crash SDK (not served): keeps the app version and the callback whose text
 * a crash report would carry; no server.
 */
package com.umeng.umcrash;

public class UMCrash {
    public static String appVersion;
    public static UMCrashCallback callback;

    public static void setAppVersion(String versionName, String versionCode, String silentVersionCode) {
        appVersion = versionName + "(" + versionCode + "/" + silentVersionCode + ")";
    }

    public static void registerUMCrashCallback(UMCrashCallback crashCallback) {
        callback = crashCallback;
    }
}
