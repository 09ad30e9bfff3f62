/*
 * Bridges a uni-app page to the UMConfigure and MobclickAgent analytics calls and to
 * UYMManager.enableYm6. Every call is answered through its callback with a map of code, msg and
 * data. The static init state is shared by all module instances, so the SDK is set up once while
 * the class is loaded, and init must succeed before trackEvent is accepted. Each method validates
 * its input first, then calls the SDK inside a try block, mapping a missing SDK class to
 * sdk_not_ready and any other throwable to a method-specific code.
 */
package com.milalia.umplugin;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.uyumao.sdk.UYMManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MkdUMModule extends UniModule {

    private static final String DEFAULT_CHANNEL = "MakeID";
    /**
     * These go into the code field; 0 is the only success value, and each failure code pairs with
     * a fixed msg string.
     */
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_INVALID_PARAMS = 1001;
    private static final int CODE_NOT_INITIALIZED = 1002;
    private static final int CODE_SDK_NOT_READY = 1003;
    private static final int CODE_INIT_CONFLICT = 1004;
    private static final int CODE_INIT_FAILED = 1005;
    private static final int CODE_TRACK_FAILED = 1006;
    private static final int CODE_ENABLE_YM6_FAILED = 1007;

    /**
     * Serializes init, so two concurrent calls cannot both run UMConfigure.init or both write the
     * static state.
     */
    private static final Object INIT_LOCK = new Object();

    /**
     * It is volatile because trackEvent reads it without taking INIT_LOCK. It becomes true only
     * after UMConfigure reports a successful init.
     */
    private static volatile boolean sInitialized = false;
    private static String sInitializedAppKey = null;

    @UniJSMethod
    public void init(JSONObject request, UniJSCallback callback) {
        Context context = getContext();
        if (context == null) {
            invoke(callback, errorResult(CODE_SDK_NOT_READY, "sdk_not_ready"));
            return;
        }

        if (request == null) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        // trimToNull turns a missing, empty or whitespace-only appKey into null, so one isEmpty
        // check rejects all three.
        String appKey = trimToNull(request.getString("appKey"));
        if (TextUtils.isEmpty(appKey)) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        String channel = trimToNull(request.getString("channel"));
        if (TextUtils.isEmpty(channel)) {
            channel = DEFAULT_CHANNEL;
        }
        // Missing debug or encrypt keys read as false through getBooleanValue.
        boolean debug = request.getBooleanValue("debug");
        boolean encrypt = request.getBooleanValue("encrypt");

        synchronized (INIT_LOCK) {
            if (sInitialized) {
                // A repeat init with the same key succeeds without touching the SDK and reports
                // reused as true; channel echoes this request's value.
                if (appKey.equals(sInitializedAppKey)) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("initialized", true);
                    result.put("reused", true);
                    result.put("appKey", appKey);
                    result.put("channel", channel);
                    invoke(callback, successResult(result));
                    return;
                }

                // Any other key is refused with CODE_INIT_CONFLICT once a first init has
                // succeeded.
                invoke(callback, errorResult(CODE_INIT_CONFLICT, "init_conflict"));
                return;
            }

            try {
                UMConfigure.setLogEnabled(debug);
                UMConfigure.setEncryptEnabled(encrypt);
                UMConfigure.init(
                    context,
                    appKey,
                    channel,
                    UMConfigure.DEVICE_TYPE_PHONE,
                    null
                );

                // When the SDK reports no init, the flags stay unset, so a later init call can
                // retry.
                if (!UMConfigure.getInitStatus()) {
                    invoke(callback, errorResult(CODE_INIT_FAILED, "init_failed"));
                    return;
                }

                sInitialized = true;
                sInitializedAppKey = appKey;

                Map<String, Object> result = new HashMap<>();
                result.put("initialized", true);
                result.put("reused", false);
                result.put("appKey", appKey);
                result.put("channel", channel);
                invoke(callback, successResult(result));
            } catch (NoClassDefFoundError error) {
                invoke(callback, errorResult(CODE_SDK_NOT_READY, "sdk_not_ready"));
            } catch (Throwable error) {
                invoke(callback, errorResult(CODE_INIT_FAILED, "init_failed"));
            }
        }
    }

    @UniJSMethod
    public void trackEvent(JSONObject request, UniJSCallback callback) {
        Context context = getContext();
        if (context == null) {
            invoke(callback, errorResult(CODE_SDK_NOT_READY, "sdk_not_ready"));
            return;
        }

        // This is checked before the request, so an uninitialized module answers not_initialized
        // even for malformed input.
        if (!sInitialized) {
            invoke(callback, errorResult(CODE_NOT_INITIALIZED, "not_initialized"));
            return;
        }

        if (request == null) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        String eventId = trimToNull(request.getString("eventId"));
        String label = trimToNull(request.getString("label"));
        JSONObject attributesObject = request.getJSONObject("attributes");
        // containsKey leaves an absent counter as null; an explicit null value also reads as null
        // and is treated the same.
        Integer counter = request.containsKey("counter") ? request.getInteger("counter") : null;

        if (TextUtils.isEmpty(eventId)) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        // A label and a non-empty attributes object are mutually exclusive because each selects a
        // different MobclickAgent call below.
        if (!TextUtils.isEmpty(label) && attributesObject != null && !attributesObject.isEmpty()) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        // A counter must be positive and only goes with attributes: counter 0 fails, and counter 3
        // without attributes fails too.
        if (counter != null && counter <= 0) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        if (counter != null && (attributesObject == null || attributesObject.isEmpty())) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        try {
            // With attributes and a counter the call is onEventValue, with every value turned into
            // a string. Attributes alone go to onEventObject, a label to the three-argument
            // onEvent, and otherwise the plain onEvent is used. Example: eventId "buy", attributes
            // {n: 2} and counter 3 send {"n": "2"} with 3.
            if (attributesObject != null && !attributesObject.isEmpty()) {
                Map<String, Object> attributes = toObjectMap(attributesObject);
                // toObjectMap returns null on a blank key or on a value that is not a string,
                // number or boolean, such as a nested object, an array or null.
                if (attributes == null) {
                    invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
                    return;
                }

                if (counter != null) {
                    MobclickAgent.onEventValue(context, eventId, toStringMap(attributes), counter);
                } else {
                    MobclickAgent.onEventObject(context, eventId, attributes);
                }
            } else if (!TextUtils.isEmpty(label)) {
                MobclickAgent.onEvent(context, eventId, label);
            } else {
                MobclickAgent.onEvent(context, eventId);
            }

            // The success data echoes eventId, plus label and counter when present; attributes are
            // not echoed.
            Map<String, Object> result = new HashMap<>();
            result.put("eventId", eventId);
            if (!TextUtils.isEmpty(label)) {
                result.put("label", label);
            }
            if (counter != null) {
                result.put("counter", counter);
            }
            invoke(callback, successResult(result));
        } catch (NoClassDefFoundError error) {
            invoke(callback, errorResult(CODE_SDK_NOT_READY, "sdk_not_ready"));
        } catch (Throwable error) {
            invoke(callback, errorResult(CODE_TRACK_FAILED, "track_failed"));
        }
    }

    @UniJSMethod
    public void enableYm6(JSONObject request, UniJSCallback callback) {
        Context context = getContext();
        if (context == null) {
            invoke(callback, errorResult(CODE_SDK_NOT_READY, "sdk_not_ready"));
            return;
        }

        // This method does not require init. The enable key must be present and hold a real
        // Boolean, so the string "true" or the number 1 is rejected.
        if (request == null || !request.containsKey("enable")) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        Object enableValue = request.get("enable");
        if (!(enableValue instanceof Boolean)) {
            invoke(callback, errorResult(CODE_INVALID_PARAMS, "invalid_params"));
            return;
        }

        boolean enable = (Boolean) enableValue;

        try {
            UYMManager.enableYm6(context, enable);

            Map<String, Object> result = new HashMap<>();
            result.put("enable", enable);
            invoke(callback, successResult(result));
        } catch (NoClassDefFoundError error) {
            invoke(callback, errorResult(CODE_SDK_NOT_READY, "sdk_not_ready"));
        } catch (Throwable error) {
            invoke(callback, errorResult(CODE_ENABLE_YM6_FAILED, "enable_ym6_failed"));
        }
    }

    /**
     * Returns null when no SDK instance or context is attached, which every public method reports
     * as sdk_not_ready. Otherwise it prefers the application context, which outlives any single
     * page, and falls back to the instance context.
     */
    private Context getContext() {
        if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
            return null;
        }
        Context context = mUniSDKInstance.getContext();
        Context applicationContext = context.getApplicationContext();
        return applicationContext != null ? applicationContext : context;
    }

    /**
     * invokeAndKeepAlive keeps the JS callback usable after this reply; a null callback drops the
     * result.
     */
    private void invoke(UniJSCallback callback, Map<String, Object> result) {
        if (callback != null) {
            callback.invokeAndKeepAlive(result);
        }
    }

    /**
     * LinkedHashMap keeps the order code, msg, data. A null data argument becomes an empty map, so
     * data is never null.
     */
    private Map<String, Object> successResult(Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", CODE_SUCCESS);
        result.put("msg", "success");
        result.put("data", data != null ? data : Collections.emptyMap());
        return result;
    }

    private Map<String, Object> errorResult(int code, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", message);
        result.put("data", Collections.emptyMap());
        return result;
    }

    private String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Keys are trimmed, so " a " and "a" land on the same key and the later entry wins. One bad
     * entry rejects the whole map rather than being skipped.
     */
    private Map<String, Object> toObjectMap(JSONObject source) {
        Map<String, Object> target = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            String key = trimToNull(entry.getKey());
            Object value = entry.getValue();
            if (TextUtils.isEmpty(key) || !isSupportedAttributeValue(value)) {
                return null;
            }
            target.put(key, value);
        }
        return target;
    }

    /**
     * String.valueOf turns 2 into "2", 1.5 into "1.5" and true into "true", matching the string
     * values onEventValue takes.
     */
    private Map<String, String> toStringMap(Map<String, Object> source) {
        Map<String, String> target = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            target.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return target;
    }

    /**
     * instanceof is false for null, so a null attribute value is unsupported.
     */
    private boolean isSupportedAttributeValue(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean;
    }
}
