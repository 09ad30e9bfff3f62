/*
 * Starts one of two scanning Activities from the module's context, which must be an Activity for
 * the casts to succeed.
 */
package com.milalia.uni_common;

import android.app.Activity;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class UniScan extends UniModule {
    /**
     * 拉起zxingUI
     */
    @UniJSMethod()
    public void scanZXing(UniJSCallback callback) {
        try {
            // Any exception, including a failed cast, is returned as its message; hwScan has no
            // such catch.
            ScannerActivity.start((Activity) UniScan.this.mUniSDKInstance.getContext());
        } catch (Exception e) {
            callback.invokeAndKeepAlive(e.getMessage());
        }

    }

    /**
     * 拉起华为的暗光扫码
     */
    @UniJSMethod()
    public void hwScan() {
        DarkScanActivity.start((Activity) UniScan.this.mUniSDKInstance.getContext());
    }

}
