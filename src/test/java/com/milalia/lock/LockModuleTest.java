/*
 * Tests the NFC side of LockModule, each test opening its own Page, sometimes launched by a tag
 * tap. last returns the newest reply to a call. result keeps waiting while the newest reply has
 * code 222, which openLock and getStatus send as progress, and returns the final reply.
 * PendingNfcTagBridge holds the launch tag's id, handing it out once and only within a time limit.
 */
package com.milalia.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.milalia.devices.MeiKaiLock;
import com.milalia.devices.NfcLockTag;
import com.milalia.lock.example.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LockModuleTest {
    private static final String MODULE = "LockModule";
    private static final byte[] MEIKAI_UID = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    private final List<Object> replies = new ArrayList<>();
    private final Consumer<Object> page = replies::add;

    private Object last(Page host, String method, Object... args) {
        replies.clear();
        host.call(MODULE, method, args);
        assertTrue(method + " answers", Page.waitFor(() -> !replies.isEmpty()));
        return replies.get(replies.size() - 1);
    }

    /** Waits for the final answer of a call that reports progress first. */
    private JSONObject result(Page host, String method, Object... args) {
        replies.clear();
        host.call(MODULE, method, args);
        assertTrue(method + " ends", Page.waitFor(() -> !replies.isEmpty()
                && ((JSONObject) replies.get(replies.size() - 1)).getIntValue("code") != 222));
        return (JSONObject) replies.get(replies.size() - 1);
    }

    @Test
    public void deviceInfoAndTheTagThatLaunchedTheApp() {
        NfcLockTag tag = new NfcLockTag("LK01A00000000001", "A1B2C3D4", true, new byte[]{(byte) 0xE0, 0x04, 0x01, 0x50, 1, 2, 3, 4});
        Page host = Page.open(tag.tap());
        // The id is the launch tag's UID in reverse byte order: E0 04 01 50 01 02 03 04 becomes
        // 04030201500104E0.
        assertEquals("04030201500104E0", last(host, "getOutSideTagId", page));
        assertEquals(35, last(host, "getSdkVersion", page));
        assertEquals("", last(host, "getPhoneNumber", page));
    }

    @Test
    public void theLaunchTagIsTakenOnceAndExpires() {
        NfcLockTag tag = new NfcLockTag("LK01A00000000001", "A1B2C3D4", true, new byte[]{(byte) 0xE0, 0x04, 0x01, 0x50, 1, 2, 3, 4});
        Page.open(tag.tap());
        // The launch tag id is handed out once; the second take returns an empty string.
        assertEquals("04030201500104E0", PendingNfcTagBridge.consumeTagId());
        assertEquals("", PendingNfcTagBridge.consumeTagId());
        Page.open(tag.tap());
        // A launch tag not taken within six minutes is gone, so the take returns an empty string.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        assertEquals("", PendingNfcTagBridge.consumeTagId());
    }

    @Test
    public void meiKaiLockOpensAndReportsItsStatus() {
        Page host = Page.open(null);
        assertEquals(200, ((JSONObject) last(host, "nfcLockInit", "MeiKai", "", "", page)).getIntValue("code"));
        MeiKaiLock lock = new MeiKaiLock(MEIKAI_UID, "12345678", false);
        host.tapWhileRunning(lock.tap());
        JSONObject event = (JSONObject) last(host, "nfcOnTagEvent", page);
        // A tag arriving while the app runs is reported with its UID bytes in the given order, not
        // reversed.
        assertEquals("04112233445566", event.getString("tag"));

        JSONObject open = result(host, "openLock", "MeiKai", "12345678", "2022000001", 3, page);
        assertEquals(200, open.getIntValue("code"));
        // openLock sends progress replies before its final one, so more than one reply has
        // arrived.
        assertTrue(replies.size() > 1);
        assertTrue(lock.open);
        JSONObject status = result(host, "getStatus", "MeiKai", "12345678", "2022000001", 3, page);
        // 3100 is the status read after the lock was opened.
        assertEquals(3100, status.getIntValue("status"));
    }

    @Test
    public void nfcstd23LockAndWrongCodeAfterRetries() {
        Page host = Page.open(null);
        last(host, "nfcLockInit", "MeiKai", "", "", page);
        MeiKaiLock lock = new MeiKaiLock(MEIKAI_UID, "12345678", true);
        host.tapWhileRunning(lock.tap());
        last(host, "nfcOnTagEvent", page);
        assertEquals(200, result(host, "openLock", "MeiKai", "12345678", "PN40230001", 0, page).getIntValue("code"));
        assertTrue(lock.open);
        // The lock is shut by hand so the refused attempt can be seen to leave it shut.
        lock.open = false;
        // A wrong code with 2 retries ends with code 500.
        JSONObject refused = result(host, "openLock", "MeiKai", "87654321", "PN40230001", 2, page);
        assertEquals(500, refused.getIntValue("code"));
        assertFalse(lock.open);
    }

    @Test
    public void noTagUnknownFactoryAndMakeIdRefusal() {
        Page host = Page.open(null);
        // With no tag present, nfcOnTagEvent answers connect false and no tag.
        JSONObject noTag = (JSONObject) last(host, "nfcOnTagEvent", page);
        assertFalse(noTag.getBooleanValue("connect"));
        assertNull(noTag.getString("tag"));
        replies.clear();
        host.call(MODULE, "nfcLockInit", "Other", "", "", page);
        // An unknown factory name gets no reply at all within 500 ms.
        assertFalse(Page.waitFor(() -> !replies.isEmpty(), 500));
        // MakeId initialisation is refused, and a second attempt is refused the same way.
        assertEquals("初始化失败", ((JSONObject) last(host, "nfcLockInit", "MakeId", "id", "secret", page)).getString("message"));
        assertEquals("初始化失败", ((JSONObject) last(host, "nfcLockInit", "MakeId", "id", "secret", page)).getString("message"));
    }
}
