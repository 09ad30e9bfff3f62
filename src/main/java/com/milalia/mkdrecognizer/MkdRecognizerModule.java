/*
 * Exposes a JS-callable start method. It validates the incoming JSON options and stores a
 * dispatcher that wraps both callbacks in a static field. It then launches RecognizerActivity with
 * the options serialized into an intent extra. The static dispatchSuccess and dispatchFailure
 * methods deliver at most one outcome per session and then clear the dispatcher, so later calls do
 * nothing. Only one session can be pending: a second start replaces the earlier dispatcher and its
 * callbacks.
 */
package com.milalia.mkdrecognizer;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.milalia.mkdrecognizer.model.RecognizerOptions;
import com.milalia.mkdrecognizer.util.RecognitionResultFilter;
import com.milalia.mkdrecognizer.util.ResultDispatcher;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * UniApp native plugin entry point.
 */
public class MkdRecognizerModule extends UniModule {

    public static final String TAG = "MkdRecognizerModule";
    public static final String EXTRA_OPTIONS = "mkd_recognizer_options";

    /**
     * Static so the launched screen can report back without holding a module reference; null means
     * no session is waiting for a result.
     */
    private static ResultDispatcher currentDispatcher;

    @UniJSMethod(uiThread = true)
    public void start(JSONObject params, UniJSCallback onSuccess, UniJSCallback onError) {
        Activity hostActivity = resolveActivity();
        if (hostActivity == null) {
            if (onError != null) {
                onError.invoke("activity_unavailable");
            }
            return;
        }

        try {
            RecognizerOptions options = RecognizerOptions.from(params);
            // Assigned before startActivity, so the dispatcher is already in place when the
            // launched screen reports back.
            currentDispatcher = new ResultDispatcher(onSuccess, onError);

            Intent intent = new Intent(hostActivity, RecognizerActivity.class);
            intent.putExtra(EXTRA_OPTIONS, options.toTransportJson());
            hostActivity.startActivity(intent);
        } catch (IllegalArgumentException exception) {
            Log.e(TAG, "start invalid params", exception);
            if (onError != null) {
                onError.invoke("invalid_params");
            }
        }
    }

    private Activity resolveActivity() {
        // A missing instance or a non-Activity context yields null, which start reports as
        // "activity_unavailable".
        if (mUniSDKInstance == null || !(mUniSDKInstance.getContext() instanceof Activity)) {
            return null;
        }
        return (Activity) mUniSDKInstance.getContext();
    }

    public static void dispatchSuccess(String result) {
        if (currentDispatcher != null) {
            // The session ends here whether or not the result passes the filter.
            if (RecognitionResultFilter.shouldDispatchSuccess(result)) {
                currentDispatcher.dispatchSuccess(result);
            }
            currentDispatcher = null;
        }
    }

    public static void dispatchFailure(String errorCode) {
        if (currentDispatcher != null) {
            // Failures are always forwarded; only success results pass through the filter.
            currentDispatcher.dispatchFailure(errorCode);
            currentDispatcher = null;
        }
    }
}
