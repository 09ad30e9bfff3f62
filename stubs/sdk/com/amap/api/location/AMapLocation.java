/*
 * Stand-in for the AMap location SDK (not served): one fix (error code 0) or a failure, with the
 * address fields the Geocoder gave.
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation {
    /** AMap's code for a missing location permission. */
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private final Location location;
    private final Address address;
    private final int errorCode;
    private final String errorInfo;

    AMapLocation(Location location, Address address) {
        this.location = location;
        this.address = address;
        this.errorCode = 0;
        this.errorInfo = "success";
    }

    AMapLocation(int errorCode, String errorInfo) {
        this.location = new Location("none");
        this.address = null;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    /**
     * These are the device's WGS-84 coordinates as given, whereas AMap reports GCJ-02 inside
     * mainland China.
     */
    public double getLongitude() {
        return location.getLongitude();
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public float getBearing() {
        return location.getBearing();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public String getCountry() {
        return address == null ? "" : nonNull(address.getCountryName());
    }

    public String getProvince() {
        return address == null ? "" : nonNull(address.getAdminArea());
    }

    public String getCity() {
        return address == null ? "" : nonNull(address.getLocality());
    }

    /**
     * The Geocoder's postal code stands in here, which is not AMap's own city code.
     */
    public String getCityCode() {
        return address == null ? "" : nonNull(address.getPostalCode());
    }

    public String getDistrict() {
        return address == null ? "" : nonNull(address.getSubLocality());
    }

    public String getStreet() {
        return address == null ? "" : nonNull(address.getThoroughfare());
    }

    public String getStreetNum() {
        return address == null ? "" : nonNull(address.getSubThoroughfare());
    }

    public String getAddress() {
        return address == null || address.getMaxAddressLineIndex() < 0 ? "" : nonNull(address.getAddressLine(0));
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}
