/*
 * Stand-in for the Baidu location SDK (not served): one fix with the address fields the Geocoder
 * gave.
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

public class BDLocation {
    private final Location location;
    private final Address address;

    BDLocation(Location location, Address address) {
        this.location = location;
        this.address = address;
    }

    /**
     * These are the device's WGS-84 coordinates, whereas Baidu converts to the requested type,
     * such as gcj02 or bd09ll.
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

    public float getDirection() {
        return location.getBearing();
    }

    public String getCountry() {
        return address == null ? "" : text(address.getCountryName());
    }

    public String getProvince() {
        return address == null ? "" : text(address.getAdminArea());
    }

    public String getCity() {
        return address == null ? "" : text(address.getLocality());
    }

    /**
     * The Geocoder's postal code stands in here, which is not Baidu's own city code.
     */
    public String getCityCode() {
        return address == null ? "" : text(address.getPostalCode());
    }

    public String getDistrict() {
        return address == null ? "" : text(address.getSubLocality());
    }

    public String getTown() {
        return address == null ? "" : text(address.getSubAdminArea());
    }

    public String getStreet() {
        return address == null ? "" : text(address.getThoroughfare());
    }

    public String getStreetNumber() {
        return address == null ? "" : text(address.getSubThoroughfare());
    }

    public String getAddrStr() {
        return address == null || address.getMaxAddressLineIndex() < 0 ? "" : text(address.getAddressLine(0));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
