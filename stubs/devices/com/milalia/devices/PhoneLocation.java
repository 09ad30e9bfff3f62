/*
 * Stand-in for the phone's positioning, over Robolectric's LocationManager:
 * the person switches GPS on or off and the phone gets a fix, stamped with its time and elapsed
 * realtime as a phone's GPS stamps it.
 */
package com.milalia.devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

public final class PhoneLocation {
    private PhoneLocation() {
    }

    private static LocationManager manager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void gps(boolean on) {
        shadowOf(manager()).setLocationEnabled(on);
        shadowOf(manager()).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** The phone's GPS reports this position. */
    public static void fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager()).simulateLocation(location);
    }
}
