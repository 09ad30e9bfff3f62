/*
 * Shared by the AMap and Baidu location stand-ins (those SDKs are not served): fixes come from
 * Android's LocationManager, from the providers the device has (GPS, then network), and the
 * address from Android's Geocoder where it answers.
 */
package com.milalia.stubs;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public final class DeviceLocation {
    private final LocationManager manager;
    private final Context context;
    private LocationListener active;

    public DeviceLocation(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Fixes go to the listener every interval (at least once); throws SecurityException without permission. */
    public void start(long intervalMillis, LocationListener listener) {
        stop();
        active = listener;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, Math.max(0, intervalMillis), 0f, listener, Looper.getMainLooper());
            }
        }
    }

    public void stop() {
        if (active != null) {
            manager.removeUpdates(active);
            active = null;
        }
    }

    public boolean isStarted() {
        return active != null;
    }

    /** The address at the fix, or null when the Geocoder has none. */
    public Address address(Location location) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (Exception e) {
            return null;
        }
    }
}
