/*
 * Builds and sends an immediate open request from the lock ID cached during initialization. It
 * asks the KeyGenerator for a hex key valid from now until 20 seconds later, decodes it to bytes
 * and hands an HNTT OPEN request to the Opener along with the caller's callback. With no cached ID
 * it fails with status 7, and an empty generated key fails with status 11, both before anything is
 * sent.
 */
package com.milalia.mkdkeruiaitelockunilib.api;

import com.milalia.mkdkeruiaitelockunilib.entity.HnttOpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.OpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;
import com.milalia.mkdkeruiaitelockunilib.listener.MkdDataCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 协调“缓存 lockId -> 生成钥匙串 -> 调用开门器”的快速开门流程。
 */
final class HnttQuickUnlockCoordinator {
    private static final String FIXED_INITIAL_KEY = "TTMJ_321";
    private static final int FIXED_USER_ID = 1;

    private final StateStore stateStore;
    private final TimeProvider timeProvider;
    private final KeyGenerator keyGenerator;
    private final Opener opener;

    HnttQuickUnlockCoordinator(StateStore stateStore,
                               TimeProvider timeProvider,
                               KeyGenerator keyGenerator,
                               Opener opener) {
        this.stateStore = stateStore;
        this.timeProvider = timeProvider;
        this.keyGenerator = keyGenerator;
        this.opener = opener;
    }

    void start(MkdDataCallback callback) {
        String lockId = stateStore.getCachedLockId();
        if (lockId == null || lockId.isEmpty()) {
            callback.data(new ResultEntity(7, "快速开门失败:缺少缓存lockId"));
            return;
        }

        long nowMs = timeProvider.nowMs();
        String start = formatTime(nowMs);
        // Both bounds use the same local yyyyMMddHHmmss format, so the window is 20 s at
        // one-second resolution. The start value is also passed as the generator's current time.
        String end = formatTime(nowMs + 20000L);
        String digitalKeyHex = keyGenerator.generate(FIXED_USER_ID, lockId, start, end, start, FIXED_INITIAL_KEY);
        if (digitalKeyHex == null || digitalKeyHex.isEmpty()) {
            callback.data(new ResultEntity(11, "快速开门失败:生成钥匙串失败"));
            return;
        }
        HnttOpenLockRequest request = new HnttOpenLockRequest()
                .setUserId(FIXED_USER_ID)
                .setInitialKey(FIXED_INITIAL_KEY)
                .setDigitalKey(hexToBytes(digitalKeyHex));
        opener.open(OpenLockRequest.forHntt(OpenLockRequest.Operation.OPEN, request), callback);
    }

    private static String formatTime(long timeMs) {
        // A new formatter is made per call because SimpleDateFormat instances are not thread safe
        // to share.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date(timeMs));
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first, so "0A1F" gives {0x0A, 0x1F}.
     * Both cases parse, and an odd length makes the final charAt(i + 1) throw.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return bytes;
    }

    interface StateStore {
        String getCachedLockId();
    }

    interface TimeProvider {
        long nowMs();
    }

    interface KeyGenerator {
        String generate(int userId, String lockId, String start, String end, String now, String rootKey);
    }

    interface Opener {
        void open(OpenLockRequest request, MkdDataCallback callback);
    }
}
