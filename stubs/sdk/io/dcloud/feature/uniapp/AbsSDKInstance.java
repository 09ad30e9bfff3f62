/*
 * Stand-in for the uni-app runtime (not served): the page instance a module belongs to.
 * Its context is the host activity.
 */
package io.dcloud.feature.uniapp;

import android.app.Activity;
import android.content.Context;

public class AbsSDKInstance {
    private final Activity activity;

    public AbsSDKInstance(Activity activity) {
        this.activity = activity;
    }

    public Context getContext() {
        return activity;
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }
}
