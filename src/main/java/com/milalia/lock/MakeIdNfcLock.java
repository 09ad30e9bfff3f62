/*
 * Adapts the MkdLockManager NFC lock SDK to INfcAction. init authenticates once and remembers the
 * activity. openLock, getStatus and version each make one manager call and turn its listener
 * callbacks into the caller's result interface. The context field marks that init has succeeded,
 * and the other methods pass it to getInstance, so init must succeed before they are called.
 */
package com.milalia.lock;

import android.app.Activity;
import android.nfc.Tag;

import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;

import java.util.Map;

public class MakeIdNfcLock implements INfcAction {

    /**
     * Set only after authentication succeeds. Non-null means later init calls are skipped, and the
     * other methods pass this value to getInstance.
     */
    Activity context;



    @Override
    public void init(Activity context, String appId, String appSecret, IInitResult iInitResult) {

        // A repeated init call reports success at once without authenticating again, whatever
        // appId and appSecret are passed.
        if (this.context == null) {
            Boolean r = MkdLockManagerNewer.getInstance().initWithAppID(appId, appSecret, context.getApplication());
            if (!r){
                // 鉴权失败
                iInitResult.initResult(false);
            } else {
                this.context = context;
                iInitResult.initResult(true);
            }
        } else {
            // 已经初始化
            iInitResult.initResult(true);
        }

    }

    @Override
    public void openLock(String lockName, String pwd, Tag tag, int backlight, IOpenResult iOpenResult) {
        // Only lockName is forwarded to the manager. The result comes back later through the
        // listener, never as a return value.
        MkdLockManagerNewer.getInstance().unlockWithSecretKey( lockName, new MkdLockManagerProgressListener() {
            @Override
            public void onChargeProgress(int progress) {
            }

            //错误代码接口
            @Override
            public void onFailed(MkdLockResult result) {
                // On failure the SDK result's value string becomes the message.
                iOpenResult.openResult(false, result.getValue());
            }

            //成功接口
            @Override
            public void onSuccess(Map<String, String> deviceInfoMap) {
                iOpenResult.openResult(true,"开锁成功");
            }
        });
    }

    @Override
    public void getStatus(String lockName, String pwd, Tag tag, int backlight, IStatusResult iStatusResult) {
        //一，读取锁舌状态

        //注意：lockStatus是"1"为开启，其他为关闭

        MkdLockManagerNewer.getInstance().readStatusAndElectricity(new MkdLockManagerListener() {
            @Override
            public void onFailed(MkdLockResult result) {
                // Every failure reports code 500 with the SDK's value string.
                iStatusResult.statusResult(false, 500, result.getValue(), 0);
            }

            @Override
            public void onSuccess(Map<String, String> map) {
                String str = "";

                // A lockStatus of "1" means open and any other value means closed.
                if (map.get("lockStatus").equals("1")) {
                    str = "开启";
                } else {
                    str = "关闭";
                }

                // Appends '#'-separated readings. For example, lockStatus "1" and nfcElectricity
                // "3000" give "开启#NFC电量:3000mV#…". A missing key is concatenated as "null".
                str = str + "#" + "NFC电量" + ":" + map.get("nfcElectricity") + "mV";

                str = str + "#" + "太阳能电量" + ":" + map.get("solarEnergyElectricity") + "mV";

                str = str + "#" + "电池电量" + ":" + map.get("batteryElectricity") + "mV";

                // The 500 default is always replaced: 3100 for open, 3110 for closed.
                int code = 500;
                if (map.get("lockStatus").equals("1")) {
                    code = 3100;
                } else {
                    code = 3110;
                }

                iStatusResult.statusResult(true, code, str, 0);

            }
        });
    }

    @Override
    public void version(String lockName, String pwd, Tag tag, int backlight, IStatusResult iStatusResult) {
        MkdLockManagerNewer.getInstance().readFWVersion( new MkdLockManagerListener() {

            @Override
            public void onFailed(MkdLockResult result) {
                iStatusResult.statusResult(false, 0, result.getValue(), 0);
            }

            @Override
            public void onSuccess(Map<String, String> deviceInfoMap) {
                // Success uses code 200, with the map's "version" entry as the message.
                iStatusResult.statusResult(true, 200, deviceInfoMap.get("version"), 0);
            }
        });
    }
}
