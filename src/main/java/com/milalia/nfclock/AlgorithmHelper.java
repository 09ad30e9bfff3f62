/*
 * Exposes two static native methods that each take three strings; the library loads once, at class
 * initialization.
 */
package com.milalia.nfclock;

public class AlgorithmHelper {
    // Implementations live in the native library "nfclock".
    static {
        System.loadLibrary("nfclock");
    }
    public static native int checkSecretKey(String first, String second, String third);
    public static native  String getSecretKey(String first, String second, String third);
}
