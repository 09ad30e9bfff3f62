/*
 * The SDK's licence check on (package name, app id, app secret). Its implementation lived in the
 * native library "nfclock", which is not in the tree; without it no key can be verified, so
 * checkSecretKey refuses every key (non-zero) and getSecretKey gives none.
 */
package com.milalia.nfclock;

public class AlgorithmHelper {
    /** Result of a refused check; 0 would mean the key was accepted. */
    private static final int REFUSED = -1;

    public static int checkSecretKey(String first, String second, String third) {
        return REFUSED;
    }

    public static String getSecretKey(String first, String second, String third) {
        return null;
    }
}
