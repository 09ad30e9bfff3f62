/*
 * Exercises the MkdElectronicKeyManager singleton against an ElectronicKey device object. Each
 * test connects to a key by address, may then insert a lock, and then issues manager calls,
 * checking both the listener results and the device's own fields. Every listener callback appends
 * to the shared events list. The seen counter records how many entries have already been consumed,
 * so await returns only what arrived after the previous wait. connect must run before insertLock,
 * and both must run before commands that need a key or a lock. release tears the manager down
 * after each test.
 */
package com.milalia.mkdelectronickeylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.milalia.blelibrary.bean.Device;
import com.milalia.blelibrary.bean.ScannerExceptionType;
import com.milalia.blelibrary.ble_callback.ScanListener;
import com.milalia.devices.ElectronicKey;
import com.milalia.lock.example.Page;
import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyType;
import com.milalia.mkdelectronickeylib.entity.ManageOfflineAuthResult;
import com.milalia.mkdelectronickeylib.entity.MkdElectronicKeyMenu;
import com.milalia.mkdelectronickeylib.entity.RuleNode;
import com.milalia.mkdelectronickeylib.listener.OnConnectDeviceListener;
import com.milalia.mkdelectronickeylib.listener.OnManageOfflineAuthListener;
import com.milalia.mkdelectronickeylib.listener.OnOtaUpgradeListener;
import com.milalia.mkdelectronickeylib.listener.OnReadCacheLogListener;
import com.milalia.mkdelectronickeylib.listener.OnUnlockListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MkdElectronicKeyManagerTest {
    /**
     * Secret given to the manager in start and to each ElectronicKey; passing it in place of the
     * lock secret is the wrong-secret case in the KY53E unlock test.
     */
    private static final String KEY_SECRET = "00112233445566778899AABBCCDDEEFF";
    /**
     * Secret held by the lock object; KY53E unlock and threshold calls pass it explicitly.
     */
    private static final String LOCK_SECRET = "0F990EDB3DFB4DA61846ACE75EA20F85";
    /**
     * Callback results in arrival order: strings for connection and unlock outcomes, HeartEntity
     * objects for lock insertion, and raw booleans, codes, numbers or copied lists elsewhere.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Number of events already consumed; connect, insertLock and await advance it so that later
     * waits look only at newer entries.
     */
    private int seen;
    private MkdElectronicKeyManager manager;
    private ElectronicKey key;
    private ElectronicKey.Lock lock;

    @Before
    public void start() {
        Page.open(null);
        manager = MkdElectronicKeyManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication());
        // The key secret is set once for every test; ky53nOpensWithTheKeySecret relies on it,
        // since its unlock calls carry no secret of their own.
        manager.setElectronicKeySmSecret(KEY_SECRET);
        // The assertions later compare against the lock's serial, six MAC bytes, password and
        // secret. The bytes 1..6 are expected back as 010203040506, and 12345678 is the password
        // that opens it.
        lock = new ElectronicKey.Lock("LOCK00000001", new byte[]{1, 2, 3, 4, 5, 6}, "12345678", LOCK_SECRET, 2);
    }

    @After
    public void release() {
        manager.release();
    }

    /**
     * Creates the key at a fixed address with the given name, makes it discoverable and connects.
     * The name is what separates the KY53E and KY53N tests. The wait needs both the connected
     * callback and the key's notifying state, so no command is sent before notifications are on.
     */
    private void connect(String name) {
        key = new ElectronicKey("C0:11:22:33:44:55", name, KEY_SECRET, 1);
        key.bringIntoRange();
        connectTo("C0:11:22:33:44:55");
        assertTrue(Page.waitFor(() -> events.contains("connected") && key.isNotifying()));
        // Marks all connection events as consumed so the first await sees only command results.
        seen = events.size();
    }

    /**
     * Registers a listener that logs each connection outcome as a string; anAbsentKeyTimesOutOnce
     * calls this directly for an address with no key in range.
     */
    private void connectTo(String address) {
        manager.connectPeripheral(address, new OnConnectDeviceListener() {
            @Override
            public void onSuccess(Device device) {
                events.add("connected");
            }

            @Override
            public void onConnectFail() {
                events.add("fail");
            }

            @Override
            public void onConnectTimeout() {
                events.add("timeout");
            }

            @Override
            public void onDisconnect() {
                events.add("disconnected");
            }
        });
    }

    /**
     * Installs the lock listener, which records the HeartEntity on connect and a marker string on
     * disconnect, then inserts the lock into the key. It waits until a HeartEntity arrives.
     * Setting the listener before the insertion lets the wait catch the first heartbeat.
     */
    private void insertLock() {
        manager.setOnConnectLockListener(new com.milalia.mkdelectronickeylib.listener.OnConnectLockListener() {
            @Override
            public void onConnected(com.milalia.mkdelectronickeylib.entity.HeartEntity entity) {
                events.add(entity);
            }

            @Override
            public void onDisconnected(com.milalia.mkdelectronickeylib.entity.HeartEntity entity) {
                events.add("lock out");
            }
        });
        key.insert(lock);
        assertTrue(Page.waitFor(() -> events.stream().anyMatch(e -> e instanceof com.milalia.mkdelectronickeylib.entity.HeartEntity)));
        seen = events.size();
    }

    /** The newest event not yet awaited. */
    private Object await() {
        // Fails the test if nothing new arrives. If several events arrive together, only the
        // newest is returned and all of them are marked seen.
        assertTrue(Page.waitFor(() -> events.size() > seen));
        seen = events.size();
        return events.get(seen - 1);
    }

    @Test
    public void scansConnectsAndDisconnects() {
        // The shadowed default adapter is switched on so the scan can start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A second key, with its own address and a KY53N name, is the device the scan must find;
        // it is never connected.
        new ElectronicKey("C0:11:22:33:44:66", "KY53N_0002", KEY_SECRET, 1).bringIntoRange();
        List<String> found = new ArrayList<>();
        // The listener records result names and a stop marker; the test waits for the found name
        // and then for the stop that the 5000 ms scan should end with.
        manager.searchDevicesForTimeout(5000, new ScanListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanStop() {
                found.add("stop");
            }

            @Override
            public void onScanResult(Device device, boolean connectedBySys) {
                found.add(device.getName());
            }

            @Override
            public void onScanError(ScannerExceptionType type, String message) {
                found.add("error");
            }
        });
        manager.startScan();
        assertTrue(found.toString(), Page.waitFor(() -> found.contains("KY53N_0002")));
        assertTrue(Page.waitFor(() -> found.contains("stop")));

        // The connection uses a different key from the scanned one, at the address connect always
        // uses.
        connect("KY53E_0001");
        assertEquals(ElectronicKeyType.KY53E, manager.getCurrentKeyType());
        // After disConnected, onDisconnect must fire and isConnected must report false.
        manager.disConnected();
        assertTrue(Page.waitFor(() -> events.contains("disconnected")));
        assertFalse(manager.isConnected());
    }

    @Test
    public void anAbsentKeyTimesOutOnce() {
        connectTo("C0:11:22:33:44:77");
        // Advancing the main looper by 16 seconds lets the connection timeout fire. Exactly one
        // timeout and no failure callback are then required, so a repeated report would fail the
        // test.
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        assertEquals(1, events.stream().filter("timeout"::equals).count());
        assertFalse(events.contains("fail"));
    }

    @Test
    public void heartbeatKeyInfoTimeRebootAndLogs() {
        connect("KY53E_0001");
        insertLock();
        // insertLock leaves the heartbeat as the newest event.
        com.milalia.mkdelectronickeylib.entity.HeartEntity heart = (com.milalia.mkdelectronickeylib.entity.HeartEntity)
                events.get(events.size() - 1);
        assertEquals("LOCK00000001", heart.getLockSN());
        // The MAC bytes {1,2,3,4,5,6} come back as two hex digits per byte.
        assertEquals("010203040506", heart.getLockMac());

        // The key info reports the same name that connect gave the key.
        manager.readElectKeyInfo("", info -> events.add(info.getDname()));
        assertEquals("KY53E_0001", await());
        // syncTime echoes success and the seconds that were sent, here 1750000000.
        manager.syncTime(1_750_000_000L, (success, sec) -> events.add(success + ":" + sec));
        assertEquals("true:1750000000", await());
        manager.rebootKey("", events::add);
        assertEquals(true, await());

        // Two log records are placed in the key's cache. The listener's list is copied when it
        // arrives, so the size check reads the list as delivered.
        key.addLog("U1", "K1", "L1", 1_700_000_100, 1, 7);
        key.addLog("U2", "K1", "L1", 1_700_000_200, 2, 8);
        manager.readCacheLog("", (OnReadCacheLogListener) result -> events.add(new ArrayList<>(result)));
        List<?> logs = (List<?>) await();
        assertEquals(2, logs.size());
        manager.clearCacheLog("", events::add);
        assertEquals(true, await());
        // clearCacheLog must empty the key's own log store, not just report success.
        assertTrue(key.logs.isEmpty());
    }

    @Test
    public void ky53eOpensClosesAndSetsThresholdWithTheLockSecret() {
        connect("KY53E_0001");
        OnUnlockListener unlock = new OnUnlockListener() {
            @Override
            public void onUnlock(boolean success, boolean open) {
                events.add(success + "/" + open);
            }

            @Override
            public void onError(int code, String msg) {
                events.add(code);
            }
        };
        // With no lock inserted, unlock fails with NOT_CONNECT_LOCK before any password check.
        manager.unlock("12345678", true, LOCK_SECRET, unlock);
        assertEquals(MkdElectronicKeyMenu.NOT_CONNECT_LOCK.getCode(), await());
        insertLock();
        // A two-digit password is rejected with PASSWORD_FORMAT_ERROR, while the eight-digit one
        // below passes the format check.
        manager.unlock("12", true, LOCK_SECRET, unlock);
        assertEquals(MkdElectronicKeyMenu.PASSWORD_FORMAT_ERROR.getCode(), await());

        // Opening and then closing with the right password and the lock secret toggles lock.open;
        // the second reply value follows the requested direction.
        manager.unlock("12345678", true, LOCK_SECRET, unlock);
        assertEquals("true/true", await());
        assertTrue(lock.open);
        manager.unlock("12345678", false, LOCK_SECRET, unlock);
        assertEquals("true/false", await());
        assertFalse(lock.open);
        // A wrong password, and then the key secret in place of the lock secret, both give
        // false/false and leave the lock closed.
        manager.unlock("87654321", true, LOCK_SECRET, unlock);
        assertEquals("false/false", await());
        manager.unlock("12345678", true, KEY_SECRET, unlock);
        assertEquals("false/false", await());
        assertFalse(lock.open);

        // The close threshold in millivolts is echoed in the reply and written to the lock.
        manager.configCloseThreshold("12345678", 1500, LOCK_SECRET, (success, mv) -> events.add(success + ":" + mv));
        assertEquals("true:1500", await());
        assertEquals(1500, lock.closeThresholdMv);
        // exchangeKey answers with a 16-byte random key.
        manager.exchangeKey("", KEY_SECRET, randomKey -> events.add(randomKey.length));
        assertEquals(16, await());
    }

    @Test
    public void ky53nOpensWithTheKeySecret() {
        connect("KY53N_0001");
        insertLock();
        // This three-argument unlock carries no lock secret.
        manager.unlock("12345678", true, (success, open) -> events.add(success + "/" + open));
        assertEquals("true/true", await());
        assertTrue(lock.open);
        // A four-digit password reports failure, yet the second value still echoes the requested
        // open direction, unlike the KY53E wrong-password case, which gives false/false.
        manager.unlock("1234", true, (success, open) -> events.add(success + "/" + open));
        assertEquals("false/true", await());
    }

    @Test
    public void offlineAuthorisationsAreStoredQueriedAndDeleted() {
        connect("KY53E_0001");
        // The authorisation binds user, key and lock ids, the password and the lock secret to a
        // rule. The rule has a validity window, nid 42, a count of 3 and enable 1. Query and
        // delete later address it by nid 42.
        AuthNode node = new AuthNode();
        node.setUid("USER01");
        node.setKid("KEY01");
        node.setLid("LOCK01");
        node.setPassword("12345678");
        node.setLockSmSecret(LOCK_SECRET);
        RuleNode rule = new RuleNode();
        rule.setStartDatetime(1_700_000_000L);
        rule.setEndDatetime(1_800_000_000L);
        rule.setNid(42);
        rule.setCount(3);
        rule.setEnable(1);
        node.setRuleNode(rule);
        manager.sendOfflineAuth(node, events::add);
        assertEquals(true, await());

        // Single-item results arrive through onManageOfflineAuthResult and whole-store listings
        // through onManageOfflineAuthFinish, whose list is copied.
        OnManageOfflineAuthListener manage = new OnManageOfflineAuthListener() {
            @Override
            public void onManageOfflineAuthResult(ManageOfflineAuthResult result) {
                events.add(result);
            }

            @Override
            public void onManageOfflineAuthFinish(List<AuthNode> result) {
                events.add(new ArrayList<>(result));
            }
        };
        manager.queryOfflineAuth(42, manage);
        ManageOfflineAuthResult one = (ManageOfflineAuthResult) await();
        assertEquals("USER01", one.getAuthNode().getUid());
        assertEquals(42, one.getAuthNode().getRuleNode().getNid());
        // Only the first eight characters are compared, so the returned password may carry more
        // characters after the stored one.
        assertEquals("12345678", one.getAuthNode().getPassword().substring(0, 8));

        manager.queryAllOfflineAuth(manage);
        // await is not used here because per-item results may come before the final list. The wait
        // is for the newest event to be a List, and seen is then advanced by hand.
        assertTrue(Page.waitFor(() -> events.get(events.size() - 1) instanceof List));
        assertEquals("LOCK01", ((AuthNode) ((List<?>) events.get(events.size() - 1)).get(0)).getLid());
        seen = events.size();

        // Deleting nid 42 must empty the key's stored authorisations, since it was the only one;
        // deleteAllOfflineAuth must then still report success.
        manager.deleteOfflineAuth(42, manage);
        assertTrue(((ManageOfflineAuthResult) await()).isSuccess());
        assertTrue(key.auths.isEmpty());
        manager.deleteAllOfflineAuth(manage);
        assertTrue(((ManageOfflineAuthResult) await()).isSuccess());
    }

    @Test
    public void readsTheLockAndUpgradesTheKey() throws Exception {
        connect("KY53E_0001");
        insertLock();
        // Each expected value below comes from the inserted lock and key: random 1A2B3C4D, 3300 mV
        // system voltage, protocol main version 2 and the firmware string.
        manager.readSerialNo("", info -> events.add(info.getLockRandom()));
        assertEquals("1A2B3C4D", await());
        manager.readLockState("", state -> events.add(state.getSystemVoltageMv()));
        assertEquals(3300, await());
        manager.readLockProtocolVersion(info -> events.add(info.getMainVersion()));
        assertEquals(2, await());
        manager.readLockFirmwareVersion(info -> events.add(info.getFirmwareVersion()));
        assertEquals("V2.1.0_B003", await());

        // A zero-length temporary file must be rejected with OTA_FILE_INVALID.
        File empty = File.createTempFile("ota", ".bin");
        File firmware = File.createTempFile("ota", ".bin");
        // The 2000-byte image repeats 0..255 because the byte cast wraps, so the final comparison
        // catches dropped or reordered chunks.
        byte[] image = new byte[2000];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        Files.write(firmware.toPath(), image);
        OnOtaUpgradeListener ota = new OnOtaUpgradeListener() {
            @Override
            public void onProgress(int current, int total) {
                events.add("progress " + current + "/" + total);
            }

            @Override
            public void onSuccess() {
                events.add("success");
            }

            @Override
            public void onFail(int code, String msg) {
                events.add(code);
            }
        };
        manager.upgradeFirmware(empty, ota);
        assertEquals(MkdElectronicKeyMenu.OTA_FILE_INVALID.getCode(), await());
        manager.upgradeFirmware(firmware, ota);
        // The upgrade must report progress with current 1 and end in success, and the firmware the
        // key received must equal the image byte for byte.
        assertTrue(Page.waitFor(() -> events.contains("success")));
        assertTrue(events.stream().anyMatch(e -> String.valueOf(e).startsWith("progress 1/")));
        assertNotNull(key.firmware);
        assertTrue(java.util.Arrays.equals(image, key.firmware.toByteArray()));
    }
}
