/*
 * Tests LockModule against a simulated BLE padlock. LockUtils keeps its Bluetooth helper for the
 * life of the process, so setup first calls newAppStart to null that helper's object fields. It
 * then enables Bluetooth and BLE, turns GPS on and brings a padlock with its key and password
 * 123456 into range. listen registers a listener that puts power and status pushes into reports,
 * and reported searches them for one pair. Teardown disconnects and stops searching, so no link or
 * scan carries into the next test.
 */
package com.milalia.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothUtils;
import com.ixvodor.ixvodor_lock_service.LockUtils;
import com.milalia.devices.BlePadlock;
import com.milalia.devices.PhoneLocation;
import com.milalia.lock.example.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LockModulePadlockTest {
    private static final String MODULE = "LockModule";
    private static final String MAC = "C4:11:22:33:44:55";
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";
    private final List<Object> replies = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    private Page host;
    private BlePadlock padlock;

    @Before
    public void start() throws ReflectiveOperationException {
        newAppStart();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        PhoneLocation.gps(true);
        padlock = new BlePadlock(MAC, "ZNS-LOCK", KEY, "123456");
        padlock.bringIntoRange();
        host = Page.open(null);
    }

    /** LockUtils lives as long as the app; each test is a new start of the app on a new phone. */
    public static void newAppStart() throws ReflectiveOperationException {
        // BLUETOOTH is static, so it is read with a null receiver.
        Field bluetooth = LockUtils.class.getDeclaredField("BLUETOOTH");
        bluetooth.setAccessible(true);
        Object utils = bluetooth.get(null);
        for (Field part : BluetoothUtils.class.getDeclaredFields()) {
            // Primitive and Context fields are kept; every other field of BluetoothUtils is set to
            // null, dropping whatever objects an earlier test left there.
            if (!part.getType().isPrimitive() && !part.getType().equals(android.content.Context.class)) {
                part.setAccessible(true);
                part.set(utils, null);
            }
        }
    }

    @After
    public void stop() {
        LockUtils.doDisConnected();
        LockUtils.doStopSearch();
    }

    private JSONObject answer(String method, Object... args) {
        replies.clear();
        host.call(MODULE, method, args);
        assertTrue(method + " answers", Page.waitFor(() -> !replies.isEmpty()));
        return (JSONObject) replies.get(replies.size() - 1);
    }

    private boolean reported(int power, int status) {
        // The listener and this scan both lock reports, a plain ArrayList that callbacks fill
        // while the test waits.
        synchronized (reports) {
            for (JSONObject report : reports) {
                if (report.getIntValue("power") == power && report.getIntValue("status") == status) {
                    return true;
                }
            }
            return false;
        }
    }

    private void listen() {
        Consumer<Object> listener = reply -> {
            synchronized (reports) {
                reports.add((JSONObject) reply);
            }
        };
        host.call(MODULE, "bleSetPowerAndStatusListener", listener);
        // Registration is confirmed by the first push: power 87, status 0.
        assertTrue(Page.waitFor(() -> reported(87, 0)));
    }

    @Test
    public void searchConnectAndOpenWithThePassword() {
        assertEquals(200, answer("bleLockInit", page).getIntValue("code"));
        replies.clear();
        host.call(MODULE, "searchLock", page);
        assertTrue(Page.waitFor(() -> replies.stream()
                .anyMatch(reply -> ("[" + MAC + "]").equals(((JSONObject) reply).getString("message")))));
        host.call(MODULE, "stopSearchLock");
        assertEquals(200, answer("bleLockConnect", MAC, page).getIntValue("code"));
        assertEquals(200, answer("bleIsConnected", page).getIntValue("code"));
        listen();

        // The padlock pushes a notification, and the main looper is drained so the module handles
        // it before the open command is sent.
        padlock.notifyPart(new byte[7]);
        ShadowLooper.idleMainLooper();
        host.call(MODULE, "bleOpenLock", "123456", page);
        // A successful open shows a (-1, -1) report and a (87, 1) report, and the simulated lock
        // ends open.
        assertTrue(Page.waitFor(() -> reported(-1, -1) && reported(87, 1)));
        assertTrue(padlock.lock.open);

        host.call(MODULE, "bleDisconnect");
        assertEquals(500, answer("bleIsConnected", page).getIntValue("code"));
        assertEquals(500, answer("bleIsConnecting", page).getIntValue("code"));
        // Reconnecting waits until the padlock has dropped the link.
        assertTrue(Page.waitFor(() -> !padlock.isLinked()));
        assertEquals(200, answer("bleLockConnect", MAC, page).getIntValue("code"));
    }

    @Test
    public void wrongPasswordEndsTheCountdownWithAFailure() {
        answer("bleLockInit", page);
        assertEquals(200, answer("bleLockConnect", MAC, page).getIntValue("code"));
        listen();
        host.call(MODULE, "bleOpenLock", "654321", page);
        // With a wrong password, the countdown ends in a (0, 0) report and the lock stays shut.
        assertTrue(Page.waitFor(() -> reported(0, 0)));
        assertFalse(padlock.lock.open);
    }

    @Test
    public void notInitialisedAndAnAddressNotFound() {
        // Before bleLockInit, both connect and the connection query answer "未初始化".
        assertEquals("未初始化", answer("bleLockConnect", MAC, page).getString("message"));
        assertEquals("未初始化", answer("bleIsConnected", page).getString("message"));
        answer("bleLockInit", page);
        replies.clear();
        host.call(MODULE, "bleLockConnect", "C4:00:00:00:00:01", page);
        // Connecting to an address no padlock uses gives no reply within 1.5 s; the failure "连接失败"
        // arrives only later.
        assertFalse(Page.waitFor(() -> !replies.isEmpty(), 1500));
        assertTrue(Page.waitFor(() -> !replies.isEmpty()));
        assertEquals("连接失败", ((JSONObject) replies.get(0)).getString("message"));
        assertEquals(500, answer("bleIsConnected", page).getIntValue("code"));
        assertFalse(padlock.isLinked());
    }
}
