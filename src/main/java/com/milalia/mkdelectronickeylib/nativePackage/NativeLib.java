/*
 * Static entry points into the native library mkdelectronickeylib for encrypting and decrypting
 * data with a caller key, a built-in default key, or the Sm4-named pair. All behaviour lives in
 * that library.
 */
package com.milalia.mkdelectronickeylib.nativePackage;

public class NativeLib {
    static {
        // This runs once when the class initializes; a load failure throws UnsatisfiedLinkError,
        // and every later use of the class then fails.
        System.loadLibrary("mkdelectronickeylib");
    }

    public static native byte[] encryptDataBytes(byte[] key, byte[] data);

    public static native byte[] decryptDataBytes(byte[] key, byte[] data);

    public static native byte[] encryptData(String key, String data);

    public static native byte[] decryptData(String key, String data);

    public static native byte[] encryptWithDefaultKey(byte[] data);

    public static native byte[] decryptWithDefaultKey(byte[] data);

    public static native byte[] decryptDataBytesBySm4(byte[] key, byte[] data);

    public static native byte[] encryptDataBytesBySm4(byte[] key, byte[] data);
}
