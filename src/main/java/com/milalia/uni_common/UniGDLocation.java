/*
 * Gives the script side AMap location tracking plus compass and barometer readings. Location state
 * is kept per caller-chosen identification string in four maps. locationWithListener builds or
 * reuses the entries for a key, and closeLocation removes them all. setUpUniLocation fills the
 * context field that the location path and getHeight read, so it must run first. The sensor
 * methods share the sm and myListener fields, and results are sent through callbacks kept alive
 * across repeated invocations.
 */
package com.milalia.uni_common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 高德地图
 * io.dcloud.feature.uniapp.common.UniModule + UniJSCallback 获取全局上下文 SDKInstance
 */
public class UniGDLocation extends UniModule {


    /**
     * Keyed by identification; an entry exists from the first successful locationWithListener for
     * that key until closeLocation removes it.
     */
    private HashMap<String, AMapLocationClient> mLocationClient = new HashMap<>();
    public HashMap<String, AMapLocationClientOption> mLocationOption = new HashMap<>();

    private HashMap<String, AMapLocationListener> mLocationListener = new HashMap<>();
    private HashMap<String, UniJSCallback> callback = new HashMap<>();
    /**
     * Rebuilt by init on every locationWithListener call and read by checkLocationCanUsed.
     */
    String[] permissionArray;

    /**
     * 设置高德地图api秘钥
     */
    @UniJSMethod()
    public boolean setUpUniLocation(String packageName, String placeapikey) {

        context = mUniSDKInstance.getContext();
        ApplicationInfo appInfo = null;
        try {
            appInfo = context
                    .getPackageManager()
                    .getApplicationInfo(packageName,
                            PackageManager.GET_META_DATA);
            if (appInfo.metaData == null) {
                appInfo.metaData = new Bundle();
            }
            // Puts the key into the metaData of the ApplicationInfo returned above and hands it to
            // the location client; false is returned only when the package name is not found.
            appInfo.metaData.putString("com.amap.api.v2.apikey", placeapikey);
            AMapLocationClient.setApiKey(placeapikey);


            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * 关闭定位
     */
    @UniJSMethod()
    public void closeLocation(String identification) {
        // Stops the client if it is running, destroys it and then drops every map entry for the
        // key. A later locationWithListener with the same key then starts over with fresh options
        // and a new callback.
        if (mLocationClient.get(identification) != null) {
            if (mLocationClient.get(identification).isStarted()) {
                mLocationClient.get(identification).stopLocation();
            }
            mLocationClient.get(identification).onDestroy();
            mLocationClient.remove(identification);
        }

        if (mLocationOption.get(identification) != null) {
            mLocationOption.remove(identification);
        }

        if (mLocationListener.get(identification) != null) {
            mLocationListener.remove(identification);
        }

        if (callback.get(identification) != null) {
            callback.remove(identification);
        }

    }

    Context context;

    /**
     * 开始监听用户位置
     *
     * @param locationModel - 定位模式，0：设备定位模式，1：高精度定位模式，2：低功耗定位模式，其他：高精度定位模式
     */
    @UniJSMethod()
    public void locationWithListener(UniJSCallback callbackid, boolean once, int interval, int locationModel, String identification) {
        // init runs before the permission check because checkLocationCanUsed reports its failures
        // through the callback stored for this key.
        init(callbackid, identification);
        if (checkLocationCanUsed(identification)) {
            // Options are built once per key. Later calls with the same key ignore once, interval
            // and locationModel until closeLocation removes the stored options.
            if (mLocationOption.get(identification) == null) {
                //初始化定位参数
                AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
                // Example: locationModel 0 gives Device_Sensors, 2 gives Battery_Saving, and 1 or
                // any other value such as 7 gives Hight_Accuracy.
                switch (locationModel) {
                    case 0:
                        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
                        break;
                    case 1:
                        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                        break;
                    case 2:
                        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                        break;
                    default:
                        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                        break;
                }

                // When once is set, the interval argument is never applied.
                if (once) {
                    //设置为单次定位
                    mLocationOption.setOnceLocation(true);
                    //设置是否等待设备wifi刷新，如果设置为true,会自动变为单次定位，持续定位时不要使用
                    mLocationOption.setOnceLocationLatest(true);
                } else {
                    //连续刷新
                    mLocationOption.setInterval(interval);
                }
                //设置定位参数
                mLocationOption.setNeedAddress(true);//地址文本
                mLocationOption.setMockEnable(true);//是否允许模拟位置
                mLocationOption.setHttpTimeOut(10000);
                mLocationOption.setLocationCacheEnable(false);//设置是否开启缓存

                // The local variable shadows the map field, so the map is reached through this.
                this.mLocationOption.put(identification, mLocationOption);
            }

            // A client is created once per key. If one already exists, the else branch only calls
            // startLocation again with the options it already holds.
            if (mLocationClient.get(identification) == null) {
                try {
                    // The privacy flags are set before the client is created. Any exception from
                    // here to startLocation is caught below and sent once as error 535 with its
                    // message, and no client is stored.
                    AMapLocationClient.updatePrivacyAgree(context, true);
                    AMapLocationClient.updatePrivacyShow(context, true, true);
                    //初始化client
                    AMapLocationClient Client = new AMapLocationClient(context);

                    if (mLocationListener.get(identification) == null) {
                        AMapLocationListener LocationListener = new AMapLocationListener() {
                            @Override
                            public void onLocationChanged(AMapLocation aMapLocation) {
                                // Error code 0 sends a UniLocationData built from the fix, and any
                                // other code sends that code with its error info. Both keep the
                                // callback alive, so every later fix reaches the same callback; a
                                // null fix is dropped.
                                if (aMapLocation != null) {
                                    //定位成功回调信息，设置相关消息

                                    if (aMapLocation.getErrorCode() == 0) {
                                        callback.get(identification).invokeAndKeepAlive(new ResultCallbackData(
                                                UniLocationData.createFrom(aMapLocation)
                                        ));
                                    } else {
                                        callback.get(identification).invokeAndKeepAlive(new ErrorCallbackData(aMapLocation.getErrorCode(), aMapLocation.getErrorInfo()));
                                    }
                                }
                            }
                        };
                        mLocationListener.put(identification, LocationListener);
                    }

                    Client.setLocationListener(mLocationListener.get(identification));
                    //给定位客户端对象设置定位参数
                    Client.setLocationOption(mLocationOption.get(identification));
                    //启动定位
                    Client.startLocation();

                    // Stored only after startLocation returns, so a failure above leaves no client
                    // and the next call tries again.
                    mLocationClient.put(identification, Client);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.get(identification).invoke(new ErrorCallbackData(535, e.getMessage()));
                }

            } else {
                mLocationClient.get(identification).startLocation();
            }
        }


    }

    private void init(UniJSCallback callbackid, String identification) {
        // Each call stores its callback for the key, so a second locationWithListener with the
        // same key and a new callback reports to the new one.
        callback.put(identification, callbackid);
        permissionArray = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION};


    }

    /**
     * 检查是否允许定位
     */
    private boolean checkLocationCanUsed(String identification) {
        // Missing permissions are requested with request code 12 when the context is an Activity;
        // either way error 533 is sent. With permissions granted but GPS off, showGPSContacts
        // opens the settings and 533 is sent. These errors use invoke rather than
        // invokeAndKeepAlive, and a false result ends locationWithListener without a later retry.
        if (!EasyPermissions.hasPermissions(this.context, permissionArray)) {
            if (this.context instanceof Activity) {
                EasyPermissions.requestPermissions((Activity) this.context,
                        "使用该功能需要启用部分权限，请通过开启权限保证程序正常使用。",
                        12, permissionArray);
                callback.get(identification).invoke(new ErrorCallbackData(533, "请允许申请的权限"));
                return false;
            } else {
                callback.get(identification).invoke(new ErrorCallbackData(533, "请允许申请的权限"));
                return false;
            }

        } else {
            if (!showGPSContacts()) {
                callback.get(identification).invoke(new ErrorCallbackData(533, "请允许申请的权限"));
                return false;
            } else {

                return true;
            }
        }
    }

    /**
     * 判断 GPS 是否开启，未开启时跳转到定位设置界面
     *
     * @return true 表示开启
     */
    private boolean showGPSContacts() {
        // Only the GPS provider is checked. When it is off, the system location settings screen is
        // opened from the stored context and false is returned.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps) {

            Intent intent = new Intent();
            //ACTION_LOCATION_SOURCE_SETTINGS是定位系统界面，进来后可以开启gps
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            context.startActivity(intent);
            return false;
        } else {
            return true;
        }

    }

    // 两个数组分别用于存放指南针所需的数据
    float[] accelerometerValues = new float[3];
    /**
     * Latest reading of each sensor. Until both sensors have reported, the other array still holds
     * its initial zeros.
     */
    float[] magneticFieldValues = new float[3];
    private Sensor aSensor;
    private Sensor mSensor;

    private SensorManager sm;

    /**
     * Shared by requestOrientation and easyOrientation. Starting either unregisters and replaces
     * this reference, so only the most recently started listener stays registered.
     */
    SensorEventListener myListener;

    /**
     * 请求 方向
     */
    @UniJSMethod(uiThread = true)
    public void requestOrientation(UniJSCallback callback) {

        sm = (SensorManager) mUniSDKInstance.getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) {
            callback.invokeAndKeepAlive(new ErrorCallbackData(538, "未能获取到服务，无法使用"));
            return;
        }
        aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (myListener != null)
            sm.unregisterListener(myListener);
        // One listener serves both sensors. Each event updates the array for its sensor type and
        // then recomputes the heading from both arrays, so the callback fires on every
        // accelerometer and every magnetometer event.
        myListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {

                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticFieldValues = event.values;
                }

                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = event.values;
                }

                calculateOrientation(callback);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        sm.registerListener(myListener, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(myListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);

    }


    /**
     * 简单获取 方向
     */
    @UniJSMethod(uiThread = true)
    public void easyOrientation(UniJSCallback callback) {

        sm = (SensorManager) mUniSDKInstance.getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) {
            callback.invokeAndKeepAlive(new ErrorCallbackData(538, "未能获取到服务，无法使用"));
            return;
        }
        // TYPE_ORIENTATION gives the azimuth directly in degrees as values[0], so no rotation
        // matrix is needed here.
        oSensor = sm.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (myListener != null)
            sm.unregisterListener(myListener);

        myListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = 0;
                if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                    x = event.values[0];
                    // The azimuth is sent negated: a reading of 90 is delivered as -90.
                    callback.invokeAndKeepAlive(new ResultCallbackData(-x));
                }

            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        sm.registerListener(myListener, oSensor, SensorManager.SENSOR_DELAY_GAME);

    }

    private Sensor oSensor;

    @UniJSMethod(uiThread = true)
    public void stopEasyOrientation() {
        if (myListener != null)
            sm.unregisterListener(myListener);
    }

    /**
     * 停止请求方向
     */
    @UniJSMethod(uiThread = true)
    public void stopRequestOrientation() {
        // unregisterListener without a sensor argument removes the listener from both the
        // accelerometer and the magnetometer.
        if (myListener != null)
            sm.unregisterListener(myListener);
    }

    /**
     * 计算方向
     */
    private void calculateOrientation(UniJSCallback callback) {
        // getRotationMatrix fills R from the two vectors, and getOrientation puts the azimuth in
        // values[0] in radians from -π to π. Converted to degrees, π/2 is sent as 90, and the
        // result stays within -180 to 180; pitch and roll are not sent.
        float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
        SensorManager.getOrientation(R, values);
        values[0] = (float) Math.toDegrees(values[0]);
        if (callback != null) {
            callback.invokeAndKeepAlive(new ResultCallbackData(values[0]));
        }

    }


    private Sensor pSensor;


    /**
     * 开启气压传感器，获取手机所处的海拔高度
     */
    @UniJSMethod(uiThread = true)
    public void getHeight(UniJSCallback callback) {
        // Reads the context field rather than mUniSDKInstance, so setUpUniLocation must have run
        // first.
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) {
            callback.invokeAndKeepAlive(new ErrorCallbackData(538, "未能获取到服务，无法使用"));
            return;
        }
        pSensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        if (pSensorListener != null)
            sm.unregisterListener(pSensorListener);
        pSensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // An empty reading sends error 505 but keeps the callback alive, so later readings
                // can still report.
                if (event.values == null || event.values.length == 0) {
                    if (callback != null) {
                        callback.invokeAndKeepAlive(new ErrorCallbackData(505, "没有测到气压"));

                    }
                } else {
                    //传感器读数为大气压(单位：百帕)
                    if (callback != null) {
                        float sValues = event.values[0];
                        // Height comes from the first reading as a power of its ratio to 1013.25,
                        // scaled by 4.433E04. A reading of exactly 1013.25 gives ratio 1, so the
                        // power is 1 and the height is 0.
                        double height = (1 - Math.pow(Double.parseDouble(String.valueOf(sValues)) / 1013.25, 0.19029495718363463)) * 4.433E04;
                        UniHeight uniHeight = new UniHeight();
                        uniHeight.sPV = sValues + "";
                        uniHeight.height = height + "";
                        callback.invokeAndKeepAlive(new ResultCallbackData(
                                uniHeight
                        ));
                    }

                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        // This listener has its own field, so stopGetHeight leaves the orientation listeners
        // alone.
        sm.registerListener(pSensorListener, pSensor, SensorManager.SENSOR_DELAY_UI);
    }


    SensorEventListener pSensorListener;

    @UniJSMethod(uiThread = true)
    public void stopGetHeight() {
        if (pSensorListener != null)
            sm.unregisterListener(pSensorListener);
    }
}
