/*
 * Calls the lock module's named methods on a Page host against simulated BLE locks, with transport
 * 2 and MkdBleLockImpl expected. Setup grants the licence, enables the adapter, brings a
 * BleFrameLock into range and chooses the transport; teardown releases the host. Most calls pass
 * `page` as a reply consumer, and ModulePages.call returns that call's reply as JSON for the
 * assertions. Tests check both the replies and the simulated lock's state. The last test bypasses
 * the module and drives the same connection through the MkdLockManagerNewer singleton.
 */
package com.milalia.iot.nfclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.AxLock;
import com.milalia.devices.BleFrameLock;
import com.milalia.lock.example.Page;
import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.base.impl.MkdBleLockImpl;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdNfcLockModuleBleTest {
    private static final String MODULE = ModulePages.MODULE;
    private static final String ADDRESS = "D0:11:22:33:44:01";
    /**
     * Every reply the module pushes to `page` lands here for ModulePages.call to pick up.
     */
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    private Page host;
    private BleFrameLock lock;

    @Before
    public void start() throws Exception {
        host = Page.open(null);
        // The licence is granted before the transport is chosen.
        ModulePages.licencePassed();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        lock = new BleFrameLock(ADDRESS, "MKD-BLE-01", "BL01A000000001", "A1B2C3D4");
        lock.bringIntoRange();
        // Transport 2 with MkdBleLockImpl selects the BLE implementation for every call in these
        // tests.
        ModulePages.chooseTransport(host, 2, MkdBleLockImpl.class);
    }

    @After
    public void release() {
        ModulePages.release(host);
    }


    /**
     * Returns the JSON reply to this method call as ModulePages.call extracts it from the
     * collected replies.
     */
    private JSONObject call(String method, Object... args) {
        return ModulePages.call(host, replies, method, args);
    }

    private void connect() {
        // The success message alone is not enough; the wait for notifications on the lock is
        // needed before commands are sent.
        assertEquals("连接成功", call("connectDevice", ADDRESS, page).getString("msg"));
        assertTrue(Page.waitFor(lock::isNotifying));
    }

    @Test
    public void scansConnectsAndDisconnects() {
        // Scans for up to 3000 ms; the first reply carries the found device's name.
        JSONObject found = call("startScan", 3000, page);
        assertEquals("扫描到设备", found.getString("msg"));
        assertEquals("MKD-BLE-01", found.getJSONObject("data").getString("name"));
        // stopScan and disconnectDevice take no reply consumer, so they go straight through
        // host.call.
        host.call(MODULE, "stopScan");
        assertFalse(call("isScanning", page).getBooleanValue("data"));
        connect();
        assertTrue(call("isConnected", page).getBooleanValue("data"));
        host.call(MODULE, "disconnectDevice");
        assertFalse(call("isConnected", page).getBooleanValue("data"));
    }

    @Test
    public void opensReadsAndClosesTheLock() {
        connect();
        List<Object> reports = new ArrayList<>();
        // The report listener is registered before unlocking so both transitions are captured: "1"
        // after the open, then "0" after the close.
        host.call(MODULE, "regisMkdLockReportListener", (Consumer<Object>) reports::add);
        assertEquals("BL01A000000001", call("readLockBasicInfoSuccess", page).getJSONObject("data").getString("sn"));
        // A wrong key returns code 7 and the right one returns 0; the empty string and the no-op
        // consumer fill the remaining parameters.
        assertEquals(7, call("unlockWithSecretKey", "0BADBEEF", "", page, (Consumer<Object>) p -> { }).getIntValue("code"));
        assertEquals(0, call("unlockWithSecretKey", "A1B2C3D4", "", page, (Consumer<Object>) p -> { }).getIntValue("code"));
        assertTrue(lock.lock.open);
        JSONObject status = call("readStatusAndElectricity", page).getJSONObject("data");
        assertEquals("1", status.getString("lockStatus"));
        // Status and battery values come back as strings, not numbers.
        assertEquals("3650", status.getString("batteryElectricity"));
        assertEquals("FW2.0.1", call("readFWVersion", page).getJSONObject("data").getString("version"));
        assertEquals("6", call("readUnlockTimes", page).getJSONObject("data").getString("unlockTimes"));
        assertEquals(0, call("lockWithSecretKey", "A1B2C3D4", "", page, (Consumer<Object>) p -> { }).getIntValue("code"));
        assertFalse(lock.lock.open);
        assertTrue(Page.waitFor(() -> reports.size() == 2));
        assertEquals("1", reports.get(0));
        assertEquals("0", reports.get(1));
        // The wait continues until the lock has counted two acknowledgements, matching the two
        // reports received.
        assertTrue(Page.waitFor(() -> lock.lock.acks == 2));
    }

    @Test
    public void axLockSettingsAndOpen() {
        // An AxLock with a numeric serial and an eight-byte password; both are read back below as
        // the decimal string and the hex string.
        AxLock ax = new AxLock("D0:11:22:33:44:02", "LOCK-AX01", 305419896L, new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        ax.bringIntoRange();
        assertEquals("连接成功", call("connectDevice", "D0:11:22:33:44:02", page).getString("msg"));
        assertTrue(Page.waitFor(ax::isNotifying));
        assertEquals("305419896", call("readLockBasicInfoSuccess", page).getJSONObject("data").getString("sn"));
        assertEquals("0102030405060708", call("readAXLockPassword", page).getString("data"));
        // Network parameters are written, then read back with the port returned as a string.
        assertEquals(0, call("setAXNetworkParameter", "192.168.8.20", 9000, page).getIntValue("code"));
        JSONObject server = call("readAXNetworkParameter", page).getJSONObject("data");
        assertEquals("192.168.8.20", server.getString("ip"));
        assertEquals("9000", server.getString("port"));
        // Every APN field is sent, but only the apn value is checked on read-back.
        JSONObject apn = new JSONObject();
        apn.put("apnName", "lock-net");
        apn.put("apn", "cmnet");
        apn.put("userName", "user");
        apn.put("userPsw", "pw");
        apn.put("authType", "1");
        apn.put("apnType", "default");
        apn.put("apnRever1", "");
        assertEquals(0, call("setAXApnParameter", apn.toJSONString(), page).getIntValue("code"));
        assertEquals("cmnet", call("readAXApnParameter", page).getJSONObject("data").getString("apn"));
        // The password bytes in reverse order are refused with code 7.
        assertEquals(7, call("unlockWithSecretKey", "0807060504030201", "", page, (Consumer<Object>) p -> { }).getIntValue("code"));
        assertEquals(0, call("unlockWithSecretKey", "0102030405060708", "", page, (Consumer<Object>) p -> { }).getIntValue("code"));
        assertTrue(ax.open);
    }

    @Test
    public void managerOnlyIdleTimeResetAndSleep() {
        connect();
        List<Object> results = new ArrayList<>();
        MkdLockManagerListener listener = new MkdLockManagerListener() {
            @Override
            public void onSuccess(Map<String, String> param) {
                // A success with no parameters is recorded as "ok"; otherwise only its idleTime
                // entry is kept.
                results.add(param == null ? "ok" : param.get("idleTime"));
            }

            @Override
            public void onFailed(MkdLockResult result) {
                results.add(result);
            }
        };
        // The manager reuses the BLE connection opened by connect() above.
        MkdLockManagerNewer.getInstance().readIdleTime(listener);
        assertTrue(Page.waitFor(() -> results.contains("30")));
        MkdLockManagerNewer.getInstance().writeIdleTime(45, listener);
        // The write, reset and sleep are checked on the lock's state, not in the results list.
        assertTrue(Page.waitFor(() -> lock.lock.idleTime == 45));
        MkdLockManagerNewer.getInstance().operateReset(listener);
        MkdLockManagerNewer.getInstance().operateSleep(listener);
        assertTrue(Page.waitFor(() -> lock.lock.resets == 1 && lock.lock.asleep));
    }
}
