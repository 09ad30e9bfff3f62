/*
 * Stand-in for the uni-app runtime (not served): the host's Application class.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
