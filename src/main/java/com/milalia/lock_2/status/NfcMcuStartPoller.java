/*
 * Reads lock status again and again through a caller-supplied reader until the detector sees
 * nfcElectricity move from its first value, then hands that status map to the result listener.
 * Each poll builds its own session with a fresh detector, so concurrent polls never share counts.
 * Reads are chained: the next read starts inside the previous read's success callback after
 * sleeping the interval, on whatever thread the reader calls back on.
 */
package com.milalia.lock_2.status;

import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;

import java.util.Map;

/**
 * desc : MCU 唤醒轮询：多次读取状态，根据 nfcElectricity 变化判断 MCU 是否启动。
 */
public final class NfcMcuStartPoller {

    /** 单次读状态的抽象，由调用方实现。 */
    public interface StatusReader {
        void read(MkdLockManagerListener listener);
    }

    private NfcMcuStartPoller() {
    }

    public static void poll(int maxReadCount,
                            int intervalMillis,
                            StatusReader statusReader,
                            MkdLockManagerListener resultListener) {
        // A null reader or null listener returns without any callback.
        if (statusReader == null || resultListener == null) {
            return;
        }
        PollingSession session = new PollingSession(maxReadCount, intervalMillis,
                statusReader, resultListener);
        session.readNext();
    }

    private static final class PollingSession {

        private final NfcElectricityMcuStartDetector detector;
        private final int intervalMillis;
        private final StatusReader statusReader;
        private final MkdLockManagerListener resultListener;

        private PollingSession(int maxReadCount,
                               int intervalMillis,
                               StatusReader statusReader,
                               MkdLockManagerListener resultListener) {
            this.detector = new NfcElectricityMcuStartDetector(maxReadCount);
            this.intervalMillis = intervalMillis;
            this.statusReader = statusReader;
            this.resultListener = resultListener;
        }

        private void readNext() {
            statusReader.read(new MkdLockManagerListener() {
                @Override
                public void onFailed(MkdLockResult lockResult) {
                    resultListener.onFailed(lockResult);
                }

                @Override
                public void onSuccess(Map<String, String> attr) {
                    String nfcElectricity = attr == null ? null : attr.get("nfcElectricity");
                    if (detector.onStatusRead(nfcElectricity)) {
                        resultListener.onSuccess(attr);
                        return;
                    }
                    // With maxReadCount 3 and no change, the third read brings readCount to 3 and
                    // gives MCU_START_FAILED. A maxReadCount of 1 or less fails right after the
                    // baseline read.
                    if (detector.isTimedOut()) {
                        resultListener.onFailed(MkdLockResult.MCU_START_FAILED);
                        return;
                    }
                    // Sleeps on the callback's thread, which stays blocked for the interval; an
                    // interruption restores the interrupt flag and fails the poll.
                    try {
                        Thread.sleep(intervalMillis);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        resultListener.onFailed(MkdLockResult.MCU_START_FAILED);
                        return;
                    }
                    readNext();
                }
            });
        }
    }
}
