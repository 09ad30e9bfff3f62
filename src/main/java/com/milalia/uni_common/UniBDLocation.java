/*
 * Exposes Baidu location to uni-app scripts: setting the API key, continuous or one-shot location,
 * and stopping. Both location methods store the script callback, check location permissions and
 * the GPS provider, validate the coordinate type, then build a LocationClient whose inner listener
 * wraps each fix as a ResultCallbackData. The module keeps one client, one callback and one
 * context in fields shared by all calls, so a new request replaces what an earlier one stored.
 * Errors go to the same callback as ErrorCallbackData, with code 533 for permissions, GPS or
 * client creation and code 534 for a bad coordinate type.
 */
package com.milalia.uni_common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 定位
 */
public class UniBDLocation extends UniModule {
    /**
     * Assigned only in setUpUniLocation, so that method must run before any location call, because
     * those calls read this field for permissions, GPS and the client.
     */
    Context context;
    /**
     * The single client shared by all calls; the one-shot listener sets it to null after its first
     * fix if it still holds that listener's client.
     */
    LocationClient mLocationClient;
    UniJSCallback callback;
    String[] permissionArray;

    /**
     * 初始化_APIKEY
     *
     * @param pkgName com.xxxx.xxxx
     * @param key     密钥
     * @return bool
     */
    @UniJSMethod
    public boolean setUpUniLocation(String pkgName, String key) {
        context = mUniSDKInstance.getContext();
        try {
            PackageManager pm = context.getPackageManager();
            // Writes the key into the meta-data bundle of the named package's ApplicationInfo and
            // hands it to the location client; false means the package name was not found.
            ApplicationInfo info = pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            info.metaData.putString("com.baidu.lbsapi.API_KEY", key);
            LocationClient.setKey(key);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 持续定位
     *
     * @param callback uniapp回调函数id
     * @param coorType gcj02、bd09、bd09ll 坐标系类型
     * @param scanSpan 扫描周期
     */
    @UniJSMethod
    public void locationWithListener(UniJSCallback callback, String coorType, int scanSpan) {
        // init must run first because it stores the callback that checkLocationCanUsed reports
        // through.
        init(callback);
        if (checkLocationCanUsed()) {
            // Any value other than the three supported types, for example wgs84, is answered with
            // error 534, and no client is created.
            if (!(coorType.equals("gcj02") || coorType.equals("bd09") || coorType.equals("bd09ll"))) {
                this.callback.invoke(new ErrorCallbackData(534, "coorType:gcj02/bd09/bd09ll"));
                return;
            }
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
            try {
                //声明LocationClient类
                mLocationClient = new LocationClient(context);
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.invoke(new ErrorCallbackData(533, String.valueOf(e.getMessage())));
                return;
            }
            // false marks the listener as continuous, so every fix is sent with invokeAndKeepAlive
            // until closeLocation stops the client.
            MyLocationListener myListener = new MyLocationListener(false);
            //注册监听函数
            mLocationClient.registerLocationListener(myListener);
            LocationClientOption mOption = new LocationClientOption();
            //设置使用gps
            mOption.setOpenGps(true);
            //设置返回经纬度坐标类型
            //gcj02：国测局坐标；
            //bd09ll：百度经纬度坐标；
            //bd09：百度墨卡托坐标；
            mOption.setCoorType(coorType);
            //设置发起定位请求的间隔，单位ms
            mOption.setScanSpan(scanSpan);
            //设置locationClientOption
            mLocationClient.setLocOption(mOption);
            //开启定位
            mLocationClient.start();
        }
    }

    /**
     * 关闭定位
     */
    @UniJSMethod
    public void closeLocation() {
        // Stops reporting but keeps the client; a later location call replaces it with a new one.
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }

    /**
     * 单次定位
     *
     * @param callback uniapp回调函数id
     * @param coorType gcj02、bd09、bd09ll 坐标系类型
     */
    @UniJSMethod
    public void locationSingle(UniJSCallback callback, String coorType) {
        init(callback);
        if (checkLocationCanUsed()) {
            if (!(coorType.equals("gcj02") || coorType.equals("bd09") || coorType.equals("bd09ll"))) {
                this.callback.invoke(new ErrorCallbackData(534, "coorType:gcj02/bd09/bd09ll"));
                return;
            }
            if (mLocationClient != null) {
                mLocationClient.stop();
            }
            try {
                //声明LocationClient类
                mLocationClient = new LocationClient(context);
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.invoke(new ErrorCallbackData(533, String.valueOf(e.getMessage())));
                return;
            }
            // true makes the listener stop the client after its first fix, so the 1000 ms span
            // only matters until that fix arrives.
            MyLocationListener myListener = new MyLocationListener(true);
            myListener.client = mLocationClient;
            //注册监听函数
            mLocationClient.registerLocationListener(myListener);
            LocationClientOption mOption = new LocationClientOption();
            //设置使用gps
            mOption.setOpenGps(true);
            //设置返回经纬度坐标类型
            //gcj02：国测局坐标；
            //bd09ll：百度经纬度坐标；
            //bd09：百度墨卡托坐标；
            mOption.setCoorType(coorType);
            //设置发起定位请求的间隔，单位ms
            mOption.setScanSpan(1000);
            //设置locationClientOption
            mLocationClient.setLocOption(mOption);
            //开启定位
            mLocationClient.start();
        }
    }

    /**
     * Rebuilds the coarse and fine location permission list on each call, which
     * checkLocationCanUsed then tests.
     */
    private void init(UniJSCallback callback) {
        this.callback = callback;
        permissionArray = new String[2];
        permissionArray[0] = Manifest.permission.ACCESS_COARSE_LOCATION;
        permissionArray[1] = Manifest.permission.ACCESS_FINE_LOCATION;
    }


    /**
     * Returns true only when both permissions are granted and GPS is on. Missing permissions are
     * requested when the context is an Activity, but the call still fails at once with 533, so the
     * script must call again after the user grants them. GPS being off likewise yields 533 after
     * the settings screen opens.
     */
    private boolean checkLocationCanUsed() {
        if (!EasyPermissions.hasPermissions(context, permissionArray)) {
            if (context instanceof Activity) {
                EasyPermissions.requestPermissions((Activity) context, "使用该功能需要启用部分权限，请通过开启权限保证程序正常使用。", 12, permissionArray);
                callback.invoke(new ErrorCallbackData(533, "请允许申请的权限"));
                return false;
            } else {
                callback.invoke(new ErrorCallbackData(533, "请允许申请的权限"));
                return false;
            }
        } else {
            if (!showGPSContacts()) {
                callback.invoke(new ErrorCallbackData(533, "请允许申请的权限"));
                return false;
            }
        }
        return true;
    }


    /**
     * Reads the module's callback field at delivery time, so fixes go to whichever callback the
     * latest call stored.
     */
    public class MyLocationListener extends BDAbstractLocationListener {
        boolean single = false;
        LocationClient client;

        public MyLocationListener() {
            single = false;
        }

        public MyLocationListener(boolean single) {
            this.single = single;
        }

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // Null fixes are ignored and send nothing.
            if (bdLocation == null) {
                return;
            }

            if (single) {
                // This null check, together with the reset below, lets only the first fix through;
                // later fixes find no client and are dropped.
                if (client != null) {
                    //关闭定位SDK
                    client.stop();
                    callback.invokeAndKeepAlive(new ResultCallbackData(UniLocationData.createFrom(bdLocation)));
                    if (mLocationClient == client) {
                        mLocationClient = null;
                    }
                    client = null;
                }
            } else {
                //回调
                callback.invokeAndKeepAlive(new ResultCallbackData(UniLocationData.createFrom(bdLocation)));
            }

        }
    }

    /**
     * 检测GPS是否打开，未打开时跳转到定位设置
     *
     * @return GPS是否已打开
     */
    public boolean showGPSContacts() {
        // Only the GPS provider is checked, so network location being on does not count.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
            return false;
        } else {
            return true;
        }
    }
}
