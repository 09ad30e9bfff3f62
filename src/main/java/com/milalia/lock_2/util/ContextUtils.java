/*
 * Holds the application the SDK was initialised with.
 */
package com.milalia.lock_2.util;

import android.app.Application;
import android.content.Context;

public class ContextUtils {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }
}
