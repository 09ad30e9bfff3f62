/*
 * Starts one of two scanning Activities from the module's context, which must be an Activity for
 * the casts to succeed.
 */
package com.milalia.uni_common;

import android.app.Activity;
import android.content.Intent;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class UniScan extends UniModule {
    /** The page function that gets the scanned text. */
    private UniJSCallback scanCallback;
    /**
     * 拉起zxingUI
     */
    @UniJSMethod()
    public void scanZXing(UniJSCallback callback) {
        scanCallback = callback;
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
    public void hwScan(UniJSCallback callback) {
        scanCallback = callback;
        DarkScanActivity.start((Activity) UniScan.this.mUniSDKInstance.getContext());
    }

    /** Both scan screens answer 200 with the text in "code". */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 2538 || requestCode == 2540) && resultCode == 200 && scanCallback != null) {
            scanCallback.invokeAndKeepAlive(data.getStringExtra("code"));
        }
    }

}
