/*
 * Exercises MkdNfcLockModule and MkdLockManagerNewer with simulated lock tags delivered to the
 * page as NFC taps. Without the licence state, the module refuses to initialise and later reads
 * answer "授权失败". The other tests first call licencePassed, which forces that state, prepares
 * ShareUtils and switches the manager to NFC locks. tapAndConnect delivers a tap, connects and
 * checks the serial number, so every tag operation follows a tap. Module calls go through call,
 * which returns the first reply. Manager-only features go through answer, which turns a listener's
 * first success map or failure into one returned object.
 */
package com.milalia.iot.nfclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.NfcLockTag;
import com.milalia.lock.example.Page;
import com.milalia.lock_2.MkdLockManagerNewer;
import com.milalia.lock_2.constant.MkdLockTypeEnum;
import com.milalia.lock_2.entity.MkdLockResult;
import com.milalia.lock_2.listener.MkdLockManagerListener;
import com.milalia.lock_2.listener.MkdLockManagerProgressListener;
import com.milalia.lock_2.util.ShareUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdNfcLockModuleTest {
    private static final String MODULE = ModulePages.MODULE;
    private static final String PASSWORD = "A1B2C3D4";
    private static final String SECRET = "00112233445566778899AABBCCDDEEFF";
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;
    /**
     * Progress updates are dropped; the checks look only at the final reply.
     */
    private final Consumer<Object> progress = p -> { };
    private Page host;

    @Before
    public void start() {
        host = Page.open(null);
    }

    /** The state a passed licence check leaves (test code only: the check itself refuses every key). */
    private static void licencePassed() throws Exception {
        ModulePages.licencePassed();
        ShareUtils.getInstance().init(RuntimeEnvironment.getApplication());
        // No transport mode is chosen in these tests, so the manager is switched to NFC locks here
        // before any tag call.
        MkdLockManagerNewer.getInstance().changeCurrentLockType(MkdLockTypeEnum.MKD_LOCK_TYPE_NFC);
    }


    private JSONObject call(String method, Object... args) {
        // Clearing first makes the wait see only this call's replies; the first reply is returned,
        // unlike ModulePages.call, which takes the last.
        replies.clear();
        host.call(MODULE, method, args);
        assertTrue(method + " answers", Page.waitFor(() -> !replies.isEmpty()));
        return ModulePages.json(replies.get(0));
    }

    private NfcLockTag tapAndConnect(NfcLockTag tag) {
        host.deliver(tag.tap());
        assertEquals("连接成功", call("connectTag", page).getString("msg"));
        // The basic-info read must return a serial beginning with the tag's own, showing the
        // connection reached this tag.
        assertTrue(call("readLockBasicInfoSuccess", page).getJSONObject("data").getString("sn").startsWith(tag.serialNo));
        return tag;
    }

    private static NfcLockTag tag(String serialNo, boolean nfcV) {
        // All tags share one UID and PASSWORD; only the serial number and the nfcV flag vary
        // between tests.
        return new NfcLockTag(serialNo, PASSWORD, nfcV, new byte[]{(byte) 0xE0, 0x04, 0x01, 0x50, 0x12, 0x34, 0x56, 0x78});
    }

    @Test
    public void initIsRefusedAndCallsStayBehindIt() {
        // Initialisation fails for any app id and secret, with data false.
        JSONObject init = call("initWithAppID", "any-app", "any-secret", page);
        assertEquals("初始化失败", init.getString("msg"));
        assertFalse(init.getBooleanValue("data"));
        // The tap and connect still go through, but the first lock read is refused for lack of
        // authorisation.
        host.deliver(tag("PL56N00000000001", true).tap());
        call("connectTag", page);
        assertEquals("授权失败", call("readStatusAndElectricity", page).getString("msg"));
    }

    @Test
    public void pl56nInAesModeOpensReportsAndCloses() throws Exception {
        licencePassed();
        // Mode 1 with SECRET; the status read below names this mode AES128.
        NfcLockTag lock = tapAndConnect(tag("PL56N00000000001", true).secured(1, SECRET));
        JSONObject open = call("unlockWithSecretKey", PASSWORD, SECRET, page, progress);
        assertEquals(0, open.getIntValue("code"));
        assertEquals("1", open.getJSONObject("data").getString("lockStatus"));
        assertTrue(lock.open);
        JSONObject status = call("readStatusAndElectricity", page).getJSONObject("data");
        assertEquals("0", status.getString("lockStatus"));
        assertEquals("AES128", status.getString("communicationEncryptionModeName"));
        assertEquals(0, call("lockWithSecretKey", PASSWORD, SECRET, page, progress).getIntValue("code"));
        assertFalse(lock.open);
        // The threshold reaches the tag: the reply reports success and the tag stores 1500.
        assertTrue(call("configLockCloseThreshold", PASSWORD, 1500, SECRET, page).getJSONObject("data").getBooleanValue("success"));
        assertEquals(1500, lock.closeThresholdMv);
    }

    @Test
    public void sm4AndPlainModesAndWrongSecrets() throws Exception {
        licencePassed();
        // Mode 2 with SECRET, the SM4 case named by the test.
        NfcLockTag sm4 = tapAndConnect(tag("PL56N00000000002", true).secured(2, SECRET));
        // A wrong secret and, below, a wrong password both end with code 5 and leave the lock
        // shut.
        assertEquals(5, call("unlockWithSecretKey", PASSWORD, "FFEEDDCCBBAA99887766554433221100", page, progress).getIntValue("code"));
        assertFalse(sm4.open);
        assertEquals(5, call("unlockWithSecretKey", "0BADBEEF", SECRET, page, progress).getIntValue("code"));
        assertEquals(0, call("unlockWithSecretKey", PASSWORD, SECRET, page, progress).getIntValue("code"));
        assertTrue(sm4.open);

        // A second tap moves to a new tag without releasing the first; this one is not secured, so
        // an empty secret opens it.
        NfcLockTag plain = tapAndConnect(tag("PL56N00000000003", false));
        assertEquals(0, call("unlockWithSecretKey", PASSWORD, "", page, progress).getIntValue("code"));
        assertTrue(plain.open);
    }

    @Test
    public void legacyTagOpensAndReportsItself() throws Exception {
        licencePassed();
        // An LK01A serial, the legacy tag of the test name; unlocking it passes null as the
        // secret.
        NfcLockTag lock = tapAndConnect(tag("LK01A00000000001", true));
        assertEquals("V1.3", call("readFWVersion", page).getJSONObject("data").getString("version"));
        // The tag starts at 17 unlocks; one successful unlock raises the count read back to 18.
        assertEquals("17", call("readUnlockTimes", page).getJSONObject("data").getString("unlockTimes"));
        assertEquals(0, call("readMCUStatus", page).getIntValue("code"));
        assertEquals(0, call("readHallCalibrationValues", page).getIntValue("code"));

        JSONObject open = call("unlockWithSecretKey", PASSWORD, null, page, progress);
        assertEquals("1", open.getJSONObject("data").getString("lockStatus"));
        assertTrue(lock.open);
        assertEquals("18", call("readUnlockTimes", page).getJSONObject("data").getString("unlockTimes"));
        // On this tag, locking and the close-threshold setting both end with code 29 rather than
        // 0.
        assertEquals(29, call("lockWithSecretKey", PASSWORD, null, page, progress).getIntValue("code"));
        assertEquals(29, call("configLockCloseThreshold", PASSWORD, 1500, SECRET, page).getIntValue("code"));
    }

    @Test
    public void legacyWrongPasswordNoTagAndLostTag() throws Exception {
        licencePassed();
        // connectTag before any tap has been delivered ends with code 1.
        assertEquals(1, call("connectTag", page).getIntValue("code"));
        NfcLockTag lock = tapAndConnect(tag("LK01A00000000001", true));
        assertEquals(5, call("unlockWithSecretKey", "0BADBEEF", null, page, progress).getIntValue("code"));
        assertFalse(lock.open);
        NfcLockTag nfcA = tapAndConnect(tag("LK01A00000000002", false));
        // The NfcA tag leaves the field after connecting, so the next read ends with code 25.
        nfcA.takeAway();
        assertEquals(25, call("readFWVersion", page).getIntValue("code"));
    }

    /** A manager call's first answer: the result map, or the failure. */
    private static Object answer(java.util.function.Consumer<MkdLockManagerListener> call) {
        // Holds whatever the listener delivers, a success map or a failure, so one wait covers
        // both outcomes.
        List<Object> results = new ArrayList<>();
        call.accept(new MkdLockManagerListener() {
            @Override
            public void onSuccess(Map<String, String> param) {
                results.add(param);
            }

            @Override
            public void onFailed(MkdLockResult result) {
                results.add(result);
            }
        });
        assertTrue(Page.waitFor(() -> !results.isEmpty()));
        // Only the first delivery counts; any later callback is ignored.
        return results.get(0);
    }

    @Test
    public void managerOnlyNetworkSensorAndParameterReads() throws Exception {
        licencePassed();
        NfcLockTag lock = tapAndConnect(tag("LK01A00000000001", true));
        MkdLockManagerNewer manager = MkdLockManagerNewer.getInstance();
        // resetNetwork reports success with a null map, and the tag counts exactly one network
        // reset.
        assertEquals(null, answer(manager::resetNetwork));
        assertEquals(1, lock.networkResets);
        assertEquals("31", ((Map<?, ?>) answer(manager::readNetworkStatus)).get("pw"));
        assertEquals("是", ((Map<?, ?>) answer(manager::readNfcLockRunLog)).get("lastNetWorkSuccess"));
        assertEquals("120", ((Map<?, ?>) answer(manager::readDeviceParameter)).get("defaultKeepAliveTime"));
        // The first two characters of the password are dropped before comparing.
        assertEquals("6D713750", ((Map<?, ?>) answer(manager::readMQTTPassword)).get("password").toString().substring(2));
        assertTrue(((Map<?, ?>) answer(manager::readSimCardNumber)).get("SimICCID").toString().contains("89860012345678901234"));
        assertEquals("关", ((Map<?, ?>) answer(manager::readSensorStatus)).get("open"));
        // resetLock takes a progress listener, so progressOf adapts answer's listener; on this
        // LK01A tag it fails with UNSUPPORTED_DEVICE.
        assertEquals(MkdLockResult.UNSUPPORTED_DEVICE, answer(l -> manager.resetLock(PASSWORD, progressOf(l))));
    }

    /**
     * Forwards success and failure to the plain listener and drops charge progress, so answer can
     * wait on calls that report progress.
     */
    private static MkdLockManagerProgressListener progressOf(MkdLockManagerListener listener) {
        return new MkdLockManagerProgressListener() {
            @Override
            public void onChargeProgress(int progress) {
            }

            @Override
            public void onSuccess(Map<String, String> param) {
                listener.onSuccess(param);
            }

            @Override
            public void onFailed(MkdLockResult result) {
                listener.onFailed(result);
            }
        };
    }

    @Test
    public void cl01OpensClosesAndResetsAJam() throws Exception {
        licencePassed();
        NfcLockTag lock = tapAndConnect(tag("CL01A00000000001", true));
        assertEquals(0, call("unlockWithSecretKey", PASSWORD, null, page, progress).getIntValue("code"));
        assertTrue(lock.open);
        // Locking while the shackle is still out fails with code 31; after pushShackleIn, the same
        // call succeeds.
        assertEquals(31, call("lockWithSecretKey", PASSWORD, null, page, progress).getIntValue("code"));
        lock.pushShackleIn();
        assertEquals(0, call("lockWithSecretKey", PASSWORD, null, page, progress).getIntValue("code"));
        assertFalse(lock.open);
        // A jam on a CL01A lock is cleared by resetLock, which reports lockStatus "2" and leaves
        // the tag unjammed.
        lock.jammed = true;
        Object reset = answer(l -> MkdLockManagerNewer.getInstance().resetLock(PASSWORD, progressOf(l)));
        assertEquals("2", ((Map<?, ?>) reset).get("lockStatus"));
        assertFalse(lock.jammed);
    }

    @Test
    public void systemClockPermissionsAndRelease() throws Exception {
        licencePassed();
        assertTrue(call("getSystemClockTime", page).getLongValue("data") >= 0);
        // Before any permission is granted, the check fails with PERMISSION_ERROR.
        Object denied = answer(l -> MkdLockManagerNewer.getInstance().checkPermissionAndRequest(host.host, l));
        assertEquals(MkdLockResult.PERMISSION_ERROR, denied);
        // Granting these six permissions makes the same check succeed, reported as a null map.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.CAMERA, android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        assertEquals(null, answer(l -> MkdLockManagerNewer.getInstance().checkPermissionAndRequest(host.host, l)));
        // Releases the manager singleton at the end of the test.
        MkdLockManagerNewer.getInstance().release();
    }
}
