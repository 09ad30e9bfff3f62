/*
 * Stand-in for the AMap location SDK (not served): after startLocation, each fix the device's
 * LocationManager reports goes to the listener (once, or every interval), with the Geocoder's
 * address when asked; a missing permission is reported as AMap's error 12.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import com.milalia.stubs.DeviceLocation;

public class AMapLocationClient {
    private static boolean privacyAgreed;
    private final DeviceLocation device;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) throws Exception {
        if (!privacyAgreed) {
            throw new Exception("AMap privacy terms not agreed");
        }
        device = new DeviceLocation(context);
    }

    public static void updatePrivacyAgree(Context context, boolean agreed) {
        privacyAgreed = agreed;
    }

    public static void updatePrivacyShow(Context context, boolean shown, boolean contained) {
    }

    /** The stand-in locates on the device alone, so the key is not checked. */
    public static void setApiKey(String key) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        try {
            device.start(option.onceLocation ? 0 : option.interval, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (option.onceLocation) {
                        device.stop();
                    }
                    if (listener != null) {
                        listener.onLocationChanged(new AMapLocation(location, option.needAddress ? device.address(location) : null));
                    }
                }
            });
        } catch (SecurityException e) {
            if (listener != null) {
                listener.onLocationChanged(new AMapLocation(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, e.getMessage()));
            }
        }
    }

    public void stopLocation() {
        device.stop();
    }

    public boolean isStarted() {
        return device.isStarted();
    }

    public void onDestroy() {
        device.stop();
    }
}
