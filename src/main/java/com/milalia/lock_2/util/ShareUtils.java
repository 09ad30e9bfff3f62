/*
 * The SDK's shared preferences, opened on init.
 */
package com.milalia.lock_2.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class ShareUtils {
    private static final ShareUtils INSTANCE = new ShareUtils();
    private SharedPreferences preferences;

    public static ShareUtils getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        preferences = application.getSharedPreferences("mkd_lock", Context.MODE_PRIVATE);
    }
}
