/*
 * Application class that inherits all behaviour from DCloudApplication unchanged.
 */
package com.milalia.lock;

import io.dcloud.application.DCloudApplication;

public class App extends DCloudApplication {
}
