/*
 * Gives code outside the package a way to take or discard the pending tag ID held by the
 * package-private store.
 */
package com.milalia.lock;

public final class PendingNfcTagBridge {

    private PendingNfcTagBridge() {}

    public static String consumeTagId() {
        return PendingNfcTagStore.consumeTagId();
    }

    public static void clearPendingTag() {
        PendingNfcTagStore.clear("bridge-clear");
    }
}
