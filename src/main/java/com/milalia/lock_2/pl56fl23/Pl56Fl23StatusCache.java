/*
 * Process-wide singleton that keeps one snapshot of the last parsed status: lock serial, random,
 * crypto mode and its name, lock status, and the time it was stored. update replaces the snapshot
 * from a parser map, get returns it only for a matching serial, and clear drops it. All three are
 * synchronized on the instance, so a reader never sees a half-built snapshot.
 */
package com.milalia.lock_2.pl56fl23;

import com.milalia.lock_2.status.Pl56Fl23StatusParser;

import java.util.Map;

/**
 * desc : PL56N/FL23N 状态快照缓存。
 */
public final class Pl56Fl23StatusCache {

    private static final Pl56Fl23StatusCache INSTANCE = new Pl56Fl23StatusCache();

    public static final class Snapshot {
        private final String lockSn;
        private final String randomHex;
        private final int cryptoMode;
        private final String cryptoModeName;
        private final String lockStatus;
        private final long updateTimeMillis;

        private Snapshot(String lockSn, String randomHex, int cryptoMode,
                         String cryptoModeName, String lockStatus, long updateTimeMillis) {
            this.lockSn = lockSn;
            this.randomHex = randomHex;
            this.cryptoMode = cryptoMode;
            this.cryptoModeName = cryptoModeName;
            this.lockStatus = lockStatus;
            this.updateTimeMillis = updateTimeMillis;
        }

        public String getLockSn() {
            return lockSn;
        }

        public String getRandomHex() {
            return randomHex;
        }

        public int getCryptoMode() {
            return cryptoMode;
        }

        public String getCryptoModeName() {
            return cryptoModeName;
        }

        public String getLockStatus() {
            return lockStatus;
        }

        public long getUpdateTimeMillis() {
            return updateTimeMillis;
        }
    }

    /**
     * Only one lock is held; an update for a different serial discards the previous lock's
     * snapshot.
     */
    private Snapshot snapshot;

    private Pl56Fl23StatusCache() {
    }

    public static Pl56Fl23StatusCache getInstance() {
        return INSTANCE;
    }

    /**
     * Silently ignores a blank serial, a null map, a blank random or mode, or a mode that is not a
     * decimal integer, and keeps any older snapshot in place. The mode name and lock status may be
     * null; mode text "1" yields cryptoMode 1.
     */
    public synchronized void update(String lockSn, Map<String, String> statusMap) {
        if (isEmpty(lockSn) || statusMap == null) {
            return;
        }
        String randomHex = statusMap.get(Pl56Fl23StatusParser.KEY_RANDOM_HEX);
        String modeText = statusMap.get(Pl56Fl23StatusParser.KEY_COMMUNICATION_ENCRYPTION_MODE);
        String modeName = statusMap.get(Pl56Fl23StatusParser.KEY_COMMUNICATION_ENCRYPTION_MODE_NAME);
        String lockStatus = statusMap.get(Pl56Fl23StatusParser.KEY_LOCK_STATUS);
        if (isEmpty(randomHex) || isEmpty(modeText)) {
            return;
        }
        int cryptoMode;
        try {
            cryptoMode = Integer.parseInt(modeText);
        } catch (NumberFormatException e) {
            return;
        }
        snapshot = new Snapshot(
                lockSn,
                randomHex,
                cryptoMode,
                modeName,
                lockStatus,
                System.currentTimeMillis()
        );
    }

    public synchronized Snapshot get(String lockSn) {
        // Matching is exact and case-sensitive, and a blank serial never matches. No age check is
        // made, so callers compare getUpdateTimeMillis themselves.
        if (snapshot == null || isEmpty(lockSn) || !lockSn.equals(snapshot.getLockSn())) {
            return null;
        }
        return snapshot;
    }

    public synchronized void clear() {
        snapshot = null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
