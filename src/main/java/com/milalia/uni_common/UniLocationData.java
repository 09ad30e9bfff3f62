/*
 * Turns a location fix from either the Baidu or the AMap SDK into one object of public fields, so
 * script callers get the same shape whichever provider produced it. UniGDLocation sends the AMap
 * form to its location callbacks.
 */
package com.milalia.uni_common;

import com.amap.api.location.AMapLocation;
import com.baidu.location.BDLocation;

/**
 * Numeric fields default to 0 and strings to null until a factory fills them.
 */
public class UniLocationData {

    //****************百度******************
    public static UniLocationData createFrom(BDLocation bdLocation) {
        // The Baidu mapping fills town from getTown and direction from getDirection, but never
        // sets accuracy, which stays at 0.
        UniLocationData locationData = new UniLocationData();

        locationData.lon = bdLocation.getLongitude();
        locationData.lat = bdLocation.getLatitude();
        locationData.alt = bdLocation.getAltitude();
        locationData.myDirection = bdLocation.getDirection();

        locationData.city = bdLocation.getCity();
        locationData.cityCode = bdLocation.getCityCode();
        locationData.province = bdLocation.getProvince();
        locationData.country = bdLocation.getCountry();
        locationData.town = bdLocation.getTown();
        locationData.street = bdLocation.getStreet();
        locationData.streetNumber = bdLocation.getStreetNumber();
        locationData.district = bdLocation.getDistrict();
        locationData.address = bdLocation.getAddrStr();

        return locationData;
    }


    public static UniLocationData createFrom(AMapLocation aMapLocation) {
        UniLocationData locationData = new UniLocationData();

        // Here direction comes from getBearing and accuracy is copied. Town is always the literal
        // "-" because no AMap value is read for it.
        locationData.lon = aMapLocation.getLongitude();
        locationData.lat = aMapLocation.getLatitude();
        locationData.alt = aMapLocation.getAltitude();
        locationData.myDirection = aMapLocation.getBearing();
        locationData.city = aMapLocation.getCity();
        locationData.cityCode = aMapLocation.getCityCode();
        locationData.province = aMapLocation.getProvince();
        locationData.country = aMapLocation.getCountry();
        locationData.town = "-";
        locationData.street = aMapLocation.getStreet();
        locationData.streetNumber = aMapLocation.getStreetNum();
        locationData.district = aMapLocation.getDistrict();
        locationData.address = aMapLocation.getAddress();
        locationData.accuracy = aMapLocation.getAccuracy();
        return locationData;
    }

    /**
     * 经度
     */
    public double lon = 0;

    /**
     * 纬度
     */
    public double lat = 0;

    /**
     * 海拔
     */
    public double alt = 0;

    /**
     * 朝向
     */
    public float myDirection = 0;

    /**
     * 精度
     */
    public float accuracy = 0;


    /**
     * 城市
     */
    public String city;
    /**
     * 城市编码
     */
    public String cityCode;
    /**
     * 省
     */
    public String province;
    /**
     * 国家
     */
    public String country;
    /**
     * 乡镇
     */
    public String town;
    /**
     * 街道
     */
    public String street;
    /**
     * 街道号码
     */
    public String streetNumber;
    /**
     * 地区
     */
    public String district;
    /**
     * 完整地址
     */
    public String address;


}
