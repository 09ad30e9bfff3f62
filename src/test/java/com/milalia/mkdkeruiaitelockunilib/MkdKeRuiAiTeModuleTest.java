/*
 * Drives MkdKeRuiAiTeModule through the Page host, calling it by module and method name, with a
 * KeRuiAiTeLock device object in range. The tests check the JSON replies together with the lock's
 * own fields. The call helper clears earlier replies, appends the test's consumer as the last
 * argument and returns the newest JSONObject. Every test that reaches a lock connects first. The
 * HNTT tests initialise, generate a key or mark the lock installed before opening. DefaultBLE is
 * released after each test.
 */
package com.milalia.mkdkeruiaitelockunilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.milalia.blelibrary.DefaultBLE;
import com.milalia.devices.KeRuiAiTeLock;
import com.milalia.lock.example.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class MkdKeRuiAiTeModuleTest {
    private static final String MODULE = "MkdKeRuiAiTeModule";
    /**
     * Module replies, cleared at the start of each call.
     */
    private final List<Object> replies = new ArrayList<>();
    /**
     * The consumer passed as the callback to every module call.
     */
    private final Consumer<Object> page = replies::add;
    private Page host;

    @Before
    public void start() {
        host = Page.open(null);
        host.call(MODULE, "init");
    }

    @After
    public void release() {
        DefaultBLE.getInstance().release();
    }

    private JSONObject call(String method, Object... args) {
        replies.clear();
        // The callback is placed after the given arguments, so the module receives the parameters
        // first and the reply consumer last.
        Object[] withCallback = java.util.Arrays.copyOf(args, args.length + 1);
        withCallback[args.length] = page;
        host.call(MODULE, method, withCallback);
        // Only the newest reply is returned; earlier replies to the same call are ignored.
        assertTrue(method + " answers", Page.waitFor(() -> !replies.isEmpty()));
        return (JSONObject) replies.get(replies.size() - 1);
    }

    private KeRuiAiTeLock connect(String name) {
        // Once the lock is initialised, the 64-bit lock id 0x1122334455667788 appears as the
        // cached id string 1122334455667788.
        KeRuiAiTeLock lock = new KeRuiAiTeLock("A4:C1:38:5E:00:01", name, 0x1122334455667788L);
        lock.bringIntoRange();
        // Status 0 is the connect reply; the test also waits until the lock is notifying before
        // using it.
        assertEquals(0, call("connect", "A4:C1:38:5E:00:01").getIntValue("status"));
        assertTrue(Page.waitFor(lock::isNotifying));
        return lock;
    }

    /**
     * Formats local time shifted by offsetMillis as yyyyMMddHHmmss. For example, time(-60000) is
     * one minute ago, so a window from time(-60000) to time(3600000) contains now.
     */
    private static String time(long offsetMillis) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date(System.currentTimeMillis() + offsetMillis));
    }

    /**
     * Builds unlock and close parameters with the initial key TTMJ_321. A non-null digitalKey is
     * sent as given. Otherwise a plaintext key is sent with the user id, the lock id and a window
     * from a minute ago to an hour ahead.
     */
    private static JSONObject keyParams(int userId, long lockId, String digitalKey) {
        JSONObject params = new JSONObject();
        params.put("userId", userId);
        params.put("initialKey", "TTMJ_321");
        if (digitalKey != null) {
            params.put("digitalKey", digitalKey);
        } else {
            JSONObject plain = new JSONObject();
            plain.put("userId", userId);
            plain.put("lockId", lockId);
            plain.put("authStartTime", time(-60000));
            plain.put("authEndTime", time(3600000));
            plain.put("authTime", time(-60000));
            params.put("digitalKeyPlain", plain);
        }
        return params;
    }

    @Test
    public void connectsAndReportsTheSession() {
        KeRuiAiTeLock lock = connect("HNTT-0001");
        assertTrue(lock.isLinked());
        assertEquals("HNTT", call("getCurrentLockType").getString("message"));
        assertEquals("HNTT-0001", call("getCurrentDeviceName").getString("message"));
        // Before initHnttLock the key is not ready and no lock id is cached, so the message is
        // empty.
        assertEquals("false", call("isHnttKeyReady").getString("message"));
        assertEquals("", call("getCachedHnttLockId").getString("message"));
        // openLog, disconnectDevice and releaseLock answer 5, 4 and 4; releaseLock still answers 4
        // after the disconnect.
        assertEquals(5, call("openLog", true).getIntValue("status"));
        assertEquals(4, call("disconnectDevice").getIntValue("status"));
        assertEquals(4, call("releaseLock").getIntValue("status"));
    }

    @Test
    public void mjsjgLockOpens() {
        KeRuiAiTeLock lock = connect("MJSJG-0001");
        assertEquals(6, call("unlock").getIntValue("status"));
        assertTrue(lock.latchOpen);
    }

    @Test
    public void hnttLockIsInstalledOpenedAndClosed() {
        KeRuiAiTeLock lock = connect("HNTT-0001");
        List<Object> logs = new ArrayList<>();
        // Registering the log callback answers once with status 0; after an open, a second entry
        // carrying the lock id must arrive.
        host.call(MODULE, "setHnttDeviceLogCallback", (Consumer<Object>) logs::add);
        assertEquals(0, ((JSONObject) logs.get(0)).getIntValue("status"));

        // initHnttLock marks the lock installed and caches its id as 16 hex digits, after which
        // the key reports ready.
        assertEquals("初始化成功", call("initHnttLock").getString("message"));
        assertTrue(lock.installed);
        assertEquals("1122334455667788", call("getCachedHnttLockId").getString("message"));
        assertEquals("true", call("isHnttKeyReady").getString("message"));

        assertEquals(6, call("quickUnlockHntt").getIntValue("status"));
        assertTrue(lock.latchOpen);
        assertTrue(Page.waitFor(() -> logs.size() == 2));
        assertEquals(lock.lockId, ((JSONObject) logs.get(1)).getLongValue("lockId"));

        // Closing with a plaintext key for user 1 and this lock answers 14 and clears the latch.
        assertEquals(14, call("closeHnttLock", keyParams(1, lock.lockId, null)).getIntValue("status"));
        assertFalse(lock.latchOpen);

        JSONObject info = call("readHnttLockInfo", "TTMJ_123");
        assertEquals(0, info.getIntValue("status"));
        assertEquals(lock.lockId, info.getJSONObject("data").getLongValue("lockId"));
        JSONObject detail = call("readHnttLockDetail");
        assertEquals(0x21, detail.getJSONObject("data").getIntValue("vendorId"));
        assertEquals(0, call("syncHnttLockTime", time(0)).getIntValue("status"));
        // Only the first ten characters, down to the hour, are compared, so minutes passing
        // between the two time calls do not matter.
        assertEquals(time(0).substring(0, 10), lock.clock.substring(0, 10));
    }

    @Test
    public void generatedDigitalKeyOpensAndAWrongOneIsRefused() {
        KeRuiAiTeLock lock = connect("HNTT-0001");
        call("initHnttLock");
        // Arguments are user 7, the lock id in hex, start, end and auth times, and the initial
        // key; the result is a 112-character key.
        String key = call("generateDigitalKey", 7, "1122334455667788", time(-60000), time(3600000), time(-60000), "TTMJ_321")
                .getString("message");
        assertEquals(112, key.length());
        assertEquals(6, call("unlockHntt", keyParams(7, 0, key)).getIntValue("status"));
        assertTrue(lock.latchOpen);

        // A key generated for another lock id is refused with 7, and the lock's open count stays
        // at 1.
        String otherLock = call("generateDigitalKey", 7, "0000000000000001", time(-60000), time(3600000), time(-60000), "TTMJ_321")
                .getString("message");
        assertEquals(7, call("unlockHntt", keyParams(7, 0, otherLock)).getIntValue("status"));
        assertEquals(1, lock.opens);
        // An empty initial key gives status 11.
        assertEquals(11, call("generateDigitalKey", 7, "1122334455667788", time(-60000), time(3600000), time(-60000), "")
                .getIntValue("status"));
    }

    @Test
    public void openWithoutSessionNegotiatesFirst() {
        KeRuiAiTeLock lock = connect("HNTT-0001");
        // Marking the lock installed without calling initHnttLock leaves no session, so unlockHntt
        // has to negotiate one before opening.
        lock.installed = true;
        assertEquals(6, call("unlockHntt", keyParams(3, lock.lockId, null)).getIntValue("status"));
        assertTrue(lock.latchOpen);
    }

    @Test
    public void errorPaths() {
        // unlock before any connection answers 3.
        assertEquals(3, call("unlock").getIntValue("status"));
        KeRuiAiTeLock lock = connect("HNTT-0001");
        // Changing the lock's initial key makes negotiation with TTMJ_321 fail with 7;
        // openHnttLock with empty parameters answers 9.
        lock.initialKey = "OTHER_KY";
        assertEquals(7, call("negotiateHnttKey", "TTMJ_321", "TTMJ_123").getIntValue("status"));
        assertEquals(9, call("openHnttLock", new JSONObject()).getIntValue("status"));
        call("disconnectDevice");

        // A name that is neither HNTT nor MJSJG still connects with 0, but unlock then answers 8.
        KeRuiAiTeLock unknown = new KeRuiAiTeLock("A4:C1:38:5E:00:02", "ABC-1", 1L);
        unknown.bringIntoRange();
        assertEquals(0, call("connect", "A4:C1:38:5E:00:02").getIntValue("status"));
        assertEquals(8, call("unlock").getIntValue("status"));
    }
}
