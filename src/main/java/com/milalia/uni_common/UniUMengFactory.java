/*
 * Sets up Umeng analytics and crash reporting, and exposes two event-reporting methods to
 * JavaScript. The static init overloads configure the SDK. The longer one runs the basic setup
 * first, then sets the crash version values and a crash callback.
 */
package com.milalia.uni_common;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umcrash.UMCrash;
import com.umeng.umcrash.UMCrashCallback;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class UniUMengFactory extends UniModule {

    public static void init(Context context, boolean isDebug, String appKey, String channel) {
        UMConfigure.setLogEnabled(isDebug);
        // The call order is preInit, then the policy-grant result (always true here), then the
        // full init with the phone device type and an empty last argument.
        UMConfigure.preInit(context, appKey, channel);
        UMConfigure.submitPolicyGrantResult(context, true);
        UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
    }

    public static void init(Context context, boolean isDebug, String appKey, String channel, String appVersionName, String appVersionCode, String appSilentVersionCode) {
        init(context, isDebug, appKey, channel);
        UMCrash.setAppVersion(appVersionName, appVersionCode, appSilentVersionCode);
        UMCrash.registerUMCrashCallback(new UMCrashCallback() {
            @Override
            public String onCallback() {
                // Every crash report gets this fixed string as its callback data.
                return "App Crash";
            }
        });
    }

    @UniJSMethod
    public void countEvent(String eventId, int value) {
        // Reports a numeric value under eventId with no extra attributes, passed as a null map.
        MobclickAgent.onEventValue(mUniSDKInstance.getContext(), eventId, null, value);
    }

    @UniJSMethod
    public void objectEvent(String eventId, Object data) {
        Map<String, Object> map = null;
        if (data != null) {
            // When not null, data must be a Map or the cast throws ClassCastException; null data
            // passes a null map through.
            map = (Map) data;
        }
        MobclickAgent.onEventObject(mUniSDKInstance.getContext(), eventId, map);
    }

}
