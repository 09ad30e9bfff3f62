/*
 * Licence check of the lock library: it verified the app id and secret with the maker, which
 * cannot be reached here, so it refuses every key (see README, Licence checks).
 */
package com.bl.blelibrary.utils;

import android.app.Application;

import com.bl.blelibrary.WLSAPI;

public class SignUtils {
    public static void init(Application application, String appId, String appSecret, WLSAPI.InitListener listener) {
        Logger.show("SignUtils", "app id not accepted: " + appId);
        listener.onResult(false);
    }
}
