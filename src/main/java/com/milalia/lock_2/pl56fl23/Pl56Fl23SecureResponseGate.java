/*
 * Turns a decrypted reply into a next step: when parseResult reports success (null) the flow
 * continues to CHARGE, otherwise it stops with FAIL and carries that failure result. Decision
 * pairs the step with the result, so getFailure is null exactly when the step is CHARGE.
 */
package com.milalia.lock_2.pl56fl23;

import com.milalia.lock_2.entity.MkdLockResult;

/**
 * desc : PL56N/FL23N 安全响应闸门。
 */
public final class Pl56Fl23SecureResponseGate {

    public enum NextStep {
        CHARGE,
        FAIL
    }

    public static final class Decision {
        private final NextStep nextStep;
        private final MkdLockResult failure;

        private Decision(NextStep nextStep, MkdLockResult failure) {
            this.nextStep = nextStep;
            this.failure = failure;
        }

        public NextStep getNextStep() {
            return nextStep;
        }

        public MkdLockResult getFailure() {
            return failure;
        }
    }

    private Pl56Fl23SecureResponseGate() {
    }

    public static Decision resolve(byte[] responsePayload) {
        MkdLockResult failure = Pl56Fl23SecureLockCodec.parseResult(responsePayload);
        if (failure == null) {
            return new Decision(NextStep.CHARGE, null);
        }
        return new Decision(NextStep.FAIL, failure);
    }
}
