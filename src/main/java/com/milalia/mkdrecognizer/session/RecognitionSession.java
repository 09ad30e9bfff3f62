/*
 * Tracks one recognition session: a capability mode fixed at construction, an active mode that can
 * change, and a one-shot flag so that a result is dispatched at most once. The active mode can
 * only change when the capability is BOTH; otherwise it stays as it was constructed.
 */
package com.milalia.mkdrecognizer.session;

import com.milalia.mkdrecognizer.model.RecognizerOptions;

public class RecognitionSession {
    private final RecognizerOptions.CapabilityMode capabilityMode;
    private RecognizerOptions.ActiveMode activeMode;
    private boolean resultDispatched;

    public RecognitionSession(RecognizerOptions.CapabilityMode capabilityMode, RecognizerOptions.ActiveMode activeMode) {
        this.capabilityMode = capabilityMode;
        this.activeMode = activeMode;
    }

    /**
     * Returns true on the first call only, and false on every later call, because the flag is
     * never reset. Callers can use this to gate the delivery of a single result.
     */
    public boolean tryDispatchResult() {
        if (resultDispatched) {
            return false;
        }
        resultDispatched = true;
        return true;
    }

    public void switchTo(RecognizerOptions.ActiveMode mode) {
        if (capabilityMode != RecognizerOptions.CapabilityMode.BOTH) {
            return;
        }
        if (mode != null) {
            activeMode = mode;
        }
    }

    public RecognizerOptions.ActiveMode getActiveMode() {
        return activeMode;
    }

    public boolean allowsOcr() {
        return capabilityMode == RecognizerOptions.CapabilityMode.OCR
                || capabilityMode == RecognizerOptions.CapabilityMode.BOTH;
    }
}
