/*
 * Holds an immutable record of one scanned NFC tag. PendingNfcTagStore.offer creates it and keeps
 * it until the tag is consumed or cleared.
 */
package com.milalia.lock;

final class PendingNfcTag {
    /**
     * Assigned by the store and increasing with each offer, so log lines can tell a replaced tag
     * from the tag that replaced it.
     */
    private final long sequence;
    /**
     * The normalized hex ID returned to consumers. For NfcV tags it is byte-reversed, unlike
     * rawTagId.
     */
    private final String tagId;
    private final String rawTagId;
    private final boolean nfcV;
    private final String action;
    /**
     * Wall-clock time of discovery, used only in log text.
     */
    private final long discoveredAt;
    /**
     * Elapsed-realtime timestamp that the store uses for expiry. It does not jump when the user
     * changes the wall clock.
     */
    private final long discoveredElapsedRealtime;

    PendingNfcTag(
            long sequence,
            String tagId,
            String rawTagId,
            boolean nfcV,
            String action,
            long discoveredAt,
            long discoveredElapsedRealtime
    ) {
        this.sequence = sequence;
        this.tagId = tagId;
        this.rawTagId = rawTagId;
        this.nfcV = nfcV;
        this.action = action;
        this.discoveredAt = discoveredAt;
        this.discoveredElapsedRealtime = discoveredElapsedRealtime;
    }

    long getSequence() {
        return sequence;
    }

    String getTagId() {
        return tagId;
    }

    String getRawTagId() {
        return rawTagId;
    }

    boolean isNfcV() {
        return nfcV;
    }

    String getAction() {
        return action;
    }

    long getDiscoveredAt() {
        return discoveredAt;
    }

    long getDiscoveredElapsedRealtime() {
        return discoveredElapsedRealtime;
    }
}
