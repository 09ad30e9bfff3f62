/*
 * Drives an electronic key through the lock module on transport 1 with MkdReaderLockImpl. The key
 * is a simulated BLE device, and a lock becomes reachable only after it is inserted into the key.
 * Setup registers the key's secret and a heartbeat listener before connecting, so heartbeats from
 * the start of the session are captured. Tests compare module replies with the key's and lock's
 * recorded state: open flag, logs and received firmware.
 */
package com.milalia.iot.nfclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.ElectronicKey;
import com.milalia.lock.example.Page;
import com.milalia.lock_2.base.impl.MkdReaderLockImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdNfcLockModuleKeyTest {
    private static final String MODULE = ModulePages.MODULE;
    private static final String KEY = "C0:11:22:33:66:01";
    private static final String KEY_SECRET = "00112233445566778899AABBCCDDEEFF";
    private static final String LOCK_SECRET = "0F990EDB3DFB4DA61846ACE75EA20F85";
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    /**
     * Heartbeat payloads are collected separately from call replies so that a later insertion can
     * be detected.
     */
    private final List<Object> heartbeats = new ArrayList<>();
    private Page host;
    private ElectronicKey key;
    private ElectronicKey.Lock lock;

    @Before
    public void start() throws Exception {
        host = Page.open(null);
        ModulePages.licencePassed();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        key = new ElectronicKey(KEY, "KY53E_0001", KEY_SECRET, 1);
        key.bringIntoRange();
        // A lock with its own id, password and secret; it stays outside the key until insert is
        // called.
        lock = new ElectronicKey.Lock("LOCK00000001", new byte[]{1, 2, 3, 4, 5, 6}, "12345678", LOCK_SECRET, 2);
        ModulePages.chooseTransport(host, 1, MkdReaderLockImpl.class);
        // The key's secret is set before connecting, together with the heartbeat listener.
        host.call(MODULE, "setElectronicKeySmSecret", KEY_SECRET);
        host.call(MODULE, "setOnElectronicKeyHeartBeatListener", (Consumer<Object>) heartbeats::add);
        assertEquals("连接成功", call("connectDevice", KEY, page).getString("msg"));
        assertTrue(Page.waitFor(key::isNotifying));
    }

    @After
    public void release() {
        ModulePages.release(host);
    }


    private JSONObject call(String method, Object... args) {
        return ModulePages.call(host, replies, method, args);
    }

    @Test
    public void keyOpensItsLockWithThePasswordAndSecret() {
        // With no lock inserted yet, the unlock returns code 32 instead of 0.
        assertEquals(32, call("unlockElectronicKeyWithSecretKey", KEY, "12345678", LOCK_SECRET, page, page).getIntValue("code"));
        key.insert(lock);
        // A heartbeat naming the lock's id shows that the key has seen the insertion before the
        // unlock is retried.
        assertTrue(Page.waitFor(() -> heartbeats.stream().anyMatch(h -> ModulePages.json(h).toJSONString().contains("LOCK00000001"))));
        JSONObject open = call("unlockElectronicKeyWithSecretKey", KEY, "12345678", LOCK_SECRET, page, page);
        assertEquals(0, open.getIntValue("code"));
        assertTrue(lock.open);
        // A wrong password makes the lock call fail, and the lock stays open.
        assertFalse(0 == call("lockElectronicKeyWithSecretKey", KEY, "87654321", LOCK_SECRET, page, page).getIntValue("code"));
        assertTrue(lock.open);
    }

    @Test
    public void logsAuthorisationsAndFirmware() throws Exception {
        key.addLog("U1", "K1", "L1", 1_700_000_100, 1, 7);
        // Replies are cleared so that only events from this log read are searched for "finish".
        replies.clear();
        host.call(MODULE, "readElectronicKeyCacheLog", KEY, page);
        assertTrue(Page.waitFor(() -> replies.stream().anyMatch(r -> "finish".equals(ModulePages.json(r).getString("event")))));
        assertTrue(call("clearElectronicKeyCacheLog", KEY, page).getJSONObject("data").getBooleanValue("success"));
        // Clearing through the module empties the key's own log list.
        assertTrue(key.logs.isEmpty());

        // The offline authorisation's ruleNode has nid 42, the number the query below uses to
        // fetch the stored authNode.
        String auth = "{\"uid\":\"USER01\",\"kid\":\"KEY01\",\"lid\":\"LOCK01\",\"password\":\"12345678\","
                + "\"lockSmSecret\":\"" + LOCK_SECRET + "\",\"ruleNode\":{\"startDatetime\":1700000000,"
                + "\"endDatetime\":1800000000,\"nid\":42,\"count\":3,\"enable\":1}}";
        assertTrue(call("sendElectronicKeyOfflineAuth", auth, page).getJSONObject("data").getBooleanValue("success"));
        JSONObject query = call("queryElectronicKeyOfflineAuth", 42, page);
        assertEquals("USER01", query.getJSONObject("data").getJSONObject("authNode").getString("uid"));

        File firmware = File.createTempFile("key", ".bin");
        // 3000 zero bytes; after the "success" event the key must hold all of them.
        Files.write(firmware.toPath(), new byte[3000]);
        replies.clear();
        host.call(MODULE, "upgradeElectronicKeyFirmware", firmware.getAbsolutePath(), page);
        assertTrue(Page.waitFor(() -> replies.stream().anyMatch(r -> "success".equals(ModulePages.json(r).getString("event")))));
        assertEquals(3000, key.firmware.size());
    }
}
