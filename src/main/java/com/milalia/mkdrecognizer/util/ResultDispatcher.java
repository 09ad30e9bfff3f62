/*
 * Holds a success and a failure UniJSCallback and forwards one string to the matching one. A null
 * callback makes that dispatch a silent no-op.
 */
package com.milalia.mkdrecognizer.util;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * 统一回调派发逻辑。
 */
public class ResultDispatcher {

    private final UniJSCallback successCallback;
    private final UniJSCallback failCallback;

    public ResultDispatcher(UniJSCallback successCallback, UniJSCallback failCallback) {
        this.successCallback = successCallback;
        this.failCallback = failCallback;
    }

    public void dispatchSuccess(String text) {
        if (successCallback != null) {
            // Calls invoke, unlike the invokeAndKeepAlive used in the other modules here.
            successCallback.invoke(text);
        }
    }

    public void dispatchFailure(String reason) {
        if (failCallback != null) {
            failCallback.invoke(reason);
        }
    }
}
