/*
 * Stand-in for the uni-app runtime (not served): base class of plug-in modules. The host sets
 * mUniSDKInstance when it creates the module and forwards its activity's lifecycle to the hooks.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

public class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
