/*
 * Runs lock initialization as a chain of asynchronous steps through the injected Executor. It
 * reads the lock info, and falls back to reading the lock detail when no lock ID can be taken from
 * it. It then caches that ID in the StateStore, and calls initLock, negotiateKey and syncTime with
 * the TimeProvider's timestamp. Each step starts only from the callback of the step before it, so
 * the order is fixed. The first failing step ends the flow with status 7 and a message naming that
 * step, and only a full pass reports status 0.
 */
package com.milalia.mkdkeruiaitelockunilib.api;

import com.milalia.mkdkeruiaitelockunilib.entity.HnttLockDetail;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttLockInfo;
import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;
import com.milalia.mkdkeruiaitelockunilib.listener.MkdDataCallback;

/**
 * 协调 HNTT 初始化流程并缓存 lockId 供快速开门使用。
 */
final class HnttInitCoordinator {
    /**
     * Passed to both initLock and negotiateKey, so these two steps always receive the same value.
     */
    private static final String FIXED_INITIAL_KEY = "TTMJ_321";
    private static final byte[] FIXED_CONFIG = {0, 0};

    private final Executor executor;
    private final StateStore stateStore;
    private final TimeProvider timeProvider;

    HnttInitCoordinator(Executor executor, StateStore stateStore, TimeProvider timeProvider) {
        this.executor = executor;
        this.stateStore = stateStore;
        this.timeProvider = timeProvider;
    }

    void start(MkdDataCallback callback) {
        executor.readLockInfo(new MkdDataCallback() {
            @Override
            public void data(ResultEntity entity) {
                if (!isSuccess(entity)) {
                    callback.data(new ResultEntity(7, "初始化失败:读取锁信息"));
                    return;
                }
                // A successful read whose data is neither HnttLockInfo nor HnttLockDetail yields
                // null here. That sends the flow on to the lock detail read instead of failing.
                String lockId = extractLockId(entity != null ? entity.getData() : null);
                if (lockId == null || lockId.isEmpty()) {
                    readLockDetailThenContinue(callback);
                    return;
                }
                continueAfterLockIdResolved(lockId, callback);
            }
        });
    }

    /**
     * Status 0 is the only success value, and a null entity counts as a failure.
     */
    private static boolean isSuccess(ResultEntity entity) {
        return entity != null && entity.getStatus() == 0;
    }

    private void readLockDetailThenContinue(MkdDataCallback callback) {
        executor.readLockDetail(new MkdDataCallback() {
            @Override
            public void data(ResultEntity entity) {
                if (!isSuccess(entity)) {
                    callback.data(new ResultEntity(7, "初始化失败:读取锁信息"));
                    return;
                }
                String lockId = extractLockId(entity != null ? entity.getData() : null);
                // Unlike after the first read, an unresolved ID here ends the flow, reported with
                // the same read-failure message.
                if (lockId == null || lockId.isEmpty()) {
                    callback.data(new ResultEntity(7, "初始化失败:读取锁信息"));
                    return;
                }
                continueAfterLockIdResolved(lockId, callback);
            }
        });
    }

    private void continueAfterLockIdResolved(String lockId, MkdDataCallback callback) {
        // The ID is cached before initLock runs, so it stays cached even if init, key negotiation
        // or time sync fails afterwards.
        stateStore.setCachedLockId(lockId);
        executor.initLock(FIXED_INITIAL_KEY, FIXED_CONFIG, new MkdDataCallback() {
            @Override
            public void data(ResultEntity entity) {
                if (!isSuccess(entity)) {
                    callback.data(new ResultEntity(7, "初始化失败:初始化锁"));
                    return;
                }
                executor.negotiateKey(FIXED_INITIAL_KEY, new MkdDataCallback() {
                    @Override
                    public void data(ResultEntity entity) {
                        if (!isSuccess(entity)) {
                            callback.data(new ResultEntity(7, "初始化失败:协商密钥"));
                            return;
                        }
                        executor.syncTime(timeProvider.now(), new MkdDataCallback() {
                            @Override
                            public void data(ResultEntity entity) {
                                if (!isSuccess(entity)) {
                                    callback.data(new ResultEntity(7, "初始化失败:校时"));
                                    return;
                                }
                                callback.data(new ResultEntity(0, "初始化成功"));
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Formats the numeric ID as 16 uppercase hex digits, zero padded, so 0x1A2B becomes
     * 0000000000001A2B. A negative long prints as its unsigned two's complement, so either known
     * type always gives 16 characters and any other data gives null.
     */
    private static String extractLockId(Object data) {
        if (data instanceof HnttLockInfo) {
            return String.format("%016X", ((HnttLockInfo) data).getLockId());
        }
        if (data instanceof HnttLockDetail) {
            return String.format("%016X", ((HnttLockDetail) data).getLockId());
        }
        return null;
    }

    interface Executor {
        void readLockInfo(MkdDataCallback callback);

        void readLockDetail(MkdDataCallback callback);

        void initLock(String initialKey, byte[] config, MkdDataCallback callback);

        void negotiateKey(String initialKey, MkdDataCallback callback);

        void syncTime(String timestamp, MkdDataCallback callback);
    }

    interface StateStore {
        void setCachedLockId(String lockId);
    }

    interface TimeProvider {
        String now();
    }
}
