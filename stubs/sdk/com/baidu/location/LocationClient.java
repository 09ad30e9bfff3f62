/*
 * Stand-in for the Baidu location SDK (not served): after start, each fix the device's
 * LocationManager reports goes to the registered listeners, once (scan span under 1000 ms) or
 * every scan span.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;

import com.milalia.stubs.DeviceLocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final DeviceLocation device;
    private final List<BDAbstractLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) throws Exception {
        device = new DeviceLocation(context);
    }

    /** The stand-in locates on the device alone, so the key is not checked. */
    public static void setKey(String key) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        boolean once = option.scanSpan < 1000;
        device.start(once ? 0 : option.scanSpan, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (once) {
                    device.stop();
                }
                BDLocation fix = new BDLocation(location, device.address(location));
                for (BDAbstractLocationListener listener : listeners) {
                    listener.onReceiveLocation(fix);
                }
            }
        });
    }

    public void stop() {
        device.stop();
    }
}
