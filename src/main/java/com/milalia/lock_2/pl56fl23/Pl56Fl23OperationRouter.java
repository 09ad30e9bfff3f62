/*
 * Chooses how an open, close or threshold-config action is sent for a crypto mode: 0 gives the
 * plain route, 1 the AES128 block route and 2 the GM128 block route. The action is checked first,
 * so an unknown action fails even when the mode is also unknown.
 */
package com.milalia.lock_2.pl56fl23;

/**
 * desc : PL56N/FL23N 操作下发路由。
 */
public final class Pl56Fl23OperationRouter {

    public enum Route {
        LEGACY_PLAIN,
        AES128_BLOCK5,
        GM128_BLOCK5
    }

    private Pl56Fl23OperationRouter() {
    }

    public static Route resolve(int cryptoMode, int actionNumber) {
        requireAction(actionNumber);
        if (cryptoMode == 0) {
            if (actionNumber == Pl56Fl23SecureLockCodec.ACTION_CONFIG_THRESHOLD) {
                // Plain mode can only open or close; threshold config needs one of the encrypted
                // routes.
                throw new UnsupportedOperationException("threshold unsupported in plain mode");
            }
            return Route.LEGACY_PLAIN;
        }
        if (cryptoMode == 1) {
            return Route.AES128_BLOCK5;
        }
        if (cryptoMode == 2) {
            return Route.GM128_BLOCK5;
        }
        throw new IllegalArgumentException("cryptoMode unsupported");
    }

    private static void requireAction(int actionNumber) {
        if (actionNumber != Pl56Fl23SecureLockCodec.ACTION_OPEN
                && actionNumber != Pl56Fl23SecureLockCodec.ACTION_CLOSE
                && actionNumber != Pl56Fl23SecureLockCodec.ACTION_CONFIG_THRESHOLD) {
            throw new IllegalArgumentException("action unsupported");
        }
    }
}
