/*
 * How a scan runs: Android scan settings, how long it lasts, whether devices the system already
 * holds connected are reported, and the name prefixes a device must start with (none: any).
 */
package com.milalia.blelibrary.bean;

import android.bluetooth.le.ScanSettings;

public class ScanConfiguration {
    private ScanSettings scanSettings;
    private int scanPeriodMillis = 10000;
    private boolean acceptSysConnectedDevice;
    private String[] deviceNamePrefixFilters = new String[0];

    public ScanConfiguration setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
        return this;
    }

    public ScanConfiguration setScanPeriodMillis(int scanPeriodMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        return this;
    }

    public ScanConfiguration setAcceptSysConnectedDevice(boolean acceptSysConnectedDevice) {
        this.acceptSysConnectedDevice = acceptSysConnectedDevice;
        return this;
    }

    public ScanConfiguration setDeviceNamePrefixFilters(String... prefixes) {
        this.deviceNamePrefixFilters = prefixes == null ? new String[0] : prefixes;
        return this;
    }

    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    public int getScanPeriodMillis() {
        return scanPeriodMillis;
    }

    public boolean isAcceptSysConnectedDevice() {
        return acceptSysConnectedDevice;
    }

    /** True when no prefix is set or the name starts with one of them. */
    public boolean accepts(String deviceName) {
        if (deviceNamePrefixFilters.length == 0) {
            return true;
        }
        for (String prefix : deviceNamePrefixFilters) {
            if (deviceName != null && prefix != null && deviceName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
