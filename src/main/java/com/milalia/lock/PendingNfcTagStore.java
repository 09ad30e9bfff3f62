/*
 * Keeps at most one scanned tag waiting to be used, shared across the process through static
 * state. offer replaces whatever is waiting. consumeTagId hands the tag out once and returns "" if
 * none is waiting or if the tag is over five minutes old. clear drops the tag. Each operation also
 * writes the current ID into LockModule.TAG_ID, and class-level synchronization keeps that field
 * consistent with PENDING_TAG.
 */
package com.milalia.lock;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

final class PendingNfcTagStore {
    private static final String LOG_TAG = "PendingNfcTagStore";
    /**
     * 5 × 60 × 1000 = 300000 ms.
     */
    private static final long EXPIRATION_MILLIS = 5L * 60L * 1000L;
    /**
     * Starts at 1, so the first tag logged gets sequence 1.
     */
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong(1);
    private static final AtomicReference<PendingNfcTag> PENDING_TAG = new AtomicReference<>();

    private PendingNfcTagStore() {}

    static synchronized long offer(
            String tagId,
            String rawTagId,
            boolean nfcV,
            String action,
            long discoveredAt,
            long discoveredElapsedRealtime
    ) {
        PendingNfcTag pendingTag = new PendingNfcTag(
                NEXT_SEQUENCE.getAndIncrement(),
                tagId,
                rawTagId,
                nfcV,
                action,
                discoveredAt,
                discoveredElapsedRealtime
        );
        // Only the latest scan survives. An unconsumed earlier tag is dropped and logged as
        // overwritten.
        PendingNfcTag previousTag = PENDING_TAG.getAndSet(pendingTag);
        LockModule.TAG_ID = tagId;

        if (previousTag == null) {
            Log.i(LOG_TAG, format("received", pendingTag));
        } else {
            Log.w(
                    LOG_TAG,
                    "overwritten oldSequence=" + previousTag.getSequence()
                            + " newSequence=" + pendingTag.getSequence()
            );
        }
        return pendingTag.getSequence();
    }

    static synchronized String consumeTagId() {
        // The tag is removed before the expiry check, so an expired tag is thrown away rather than
        // kept for the next call.
        PendingNfcTag pendingTag = PENDING_TAG.getAndSet(null);
        LockModule.TAG_ID = "";
        if (pendingTag == null) {
            return "";
        }

        long consumedAt = System.currentTimeMillis();
        long consumedElapsedRealtime = SystemClock.elapsedRealtime();
        // Uses elapsed realtime on both sides. For example, discovered at 10000 and consumed at
        // 320000 gives an age of 310000, which exceeds 300000, so "" is returned. An age of
        // exactly 300000 is still accepted.
        long ageMillis = consumedElapsedRealtime - pendingTag.getDiscoveredElapsedRealtime();
        if (ageMillis > EXPIRATION_MILLIS) {
            Log.w(
                    LOG_TAG,
                    format("expired", pendingTag)
                            + " consumedAt=" + consumedAt
                            + " consumedElapsedRealtime=" + consumedElapsedRealtime
                            + " ageMillis=" + ageMillis
            );
            return "";
        }

        Log.i(
                LOG_TAG,
                format("consumed", pendingTag)
                        + " consumedAt=" + consumedAt
                        + " consumedElapsedRealtime=" + consumedElapsedRealtime
                        + " ageMillis=" + ageMillis
        );
        // Returns the normalized ID, not the raw one.
        return pendingTag.getTagId();
    }

    static synchronized void clear(String reason) {
        PendingNfcTag pendingTag = PENDING_TAG.getAndSet(null);
        LockModule.TAG_ID = "";
        // Clearing an empty store logs nothing but still resets TAG_ID.
        if (pendingTag != null) {
            Log.i(LOG_TAG, format("cleared", pendingTag) + " reason=" + reason);
        }
    }

    /**
     * Log lines carry only metadata; the tag IDs themselves are never logged.
     */
    private static String format(String eventName, PendingNfcTag pendingTag) {
        return eventName
                + " sequence=" + pendingTag.getSequence()
                + " action=" + pendingTag.getAction()
                + " isNfcV=" + pendingTag.isNfcV()
                + " discoveredAt=" + pendingTag.getDiscoveredAt()
                + " discoveredElapsedRealtime=" + pendingTag.getDiscoveredElapsedRealtime();
    }
}
