/*
 * Holds the fixed 500 ms wait used before the first status poll, exposed through a single getter.
 */
package com.milalia.lock_2.pl56fl23;

/**
 * desc : PL56N/FL23N 安全锁 SDK 内部等待阈值。
 */
public final class Pl56Fl23SecureTiming {

    private static final long INITIAL_POLL_DELAY_MILLIS = 500L;

    private Pl56Fl23SecureTiming() {
    }

    public static long getInitialPollDelayMillis() {
        return INITIAL_POLL_DELAY_MILLIS;
    }
}
