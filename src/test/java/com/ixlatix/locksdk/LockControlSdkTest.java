/*
 * Drives the lock-control SDK end to end against simulated NFC tags under Robolectric. Each test
 * builds a ControlBuilder and passes it, with a recording proxy listener and the tag's tap intent,
 * to a fresh SdkSpecCreator. It then starts the spec through one of several start variants and
 * compares the first non-progress callback with an expected string. The shared `heard` list is
 * cleared at the start of every run, so any direct look at it must come right after the run it
 * concerns. Tests also read the simulated lock's own fields to confirm that the command reached
 * the device.
 */
package com.ixlatix.locksdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlatix.locksdk.command.LockParameter;
import com.ixlatix.locksdk.listenner.LockCloseListener;
import com.ixlatix.locksdk.listenner.LockControlListener;
import com.ixlatix.locksdk.listenner.LockOpenListener;
import com.ixlatix.locksdk.listenner.LockReadParameterListener;
import com.ixlatix.locksdk.listenner.LockReadStatusListener;
import com.ixlatix.locksdk.listenner.LockReadVersionListener;
import com.ixlatix.locksdk.listenner.LockSaveKeyListener;
import com.ixlatix.locksdk.listenner.LockSetNewKeyListener;
import com.ixlatix.locksdk.listenner.LockSetParameterListener;
import com.ixlatix.locksdk.listenner.RefreshStatusListener;
import com.milalia.devices.MeiKaiLock;
import com.milalia.devices.Nfcstd20Lock;
import com.milalia.devices.O50Lock;
import com.milalia.devices.S2Lock;
import com.milalia.devices.ScreenLock;
import com.milalia.devices.TappableTag;
import com.milalia.lock.example.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LockControlSdkTest {
    /**
     * Seven-byte tag identifier shared by most simulated locks; the eight-byte one below is used
     * only by the S2 lock.
     */
    private static final byte[] UID_A = {0x04, 0x51, 0x62, 0x73, (byte) 0x84, (byte) 0x95, (byte) 0xA6};
    private static final byte[] UID_V = {(byte) 0xE0, 0x04, 0x01, 0x50, 0x21, 0x32, 0x43, 0x54};
    /**
     * The listener may append from an SDK thread while the test thread polls and streams this
     * list, which a copy-on-write list tolerates without ConcurrentModificationException.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** A listener of the given kind that writes down its outcome as name(arguments). */
    private LockControlListener listener(Class<? extends LockControlListener> kind) {
        // The proxy implements only the requested listener interface, so every callback the SDK
        // makes is recorded the same way without a hand-written class per listener kind.
        return (LockControlListener) Proxy.newProxyInstance(kind.getClassLoader(), new Class<?>[]{kind},
                (proxy, method, args) -> {
                    // Object methods are answered locally (equality by identity, a constant hash,
                    // fixed text), so the SDK can store or compare the listener without adding
                    // entries to `heard`.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "listener";
                    }
                    StringBuilder call = new StringBuilder(method.getName()).append('(');
                    // args is null for a callback without parameters, which yields text such as
                    // "onCloseSuccess()".
                    for (int i = 0; args != null && i < args.length; i++) {
                        // A LockParameter has no useful toString here, so it is flattened; a
                        // parameter built as (4, 6, 9, 0) and read back is recorded as
                        // "onReadParameterSuccess(4/6/9)".
                        Object arg = args[i] instanceof LockParameter ? parameters((LockParameter) args[i]) : args[i];
                        call.append(i > 0 ? "," : "").append(arg);
                    }
                    heard.add(call.append(')').toString());
                    return null;
                });
    }

    /**
     * Only the standstill, rotate and constraint-rotate times enter the comparison, joined by
     * slashes.
     */
    private static String parameters(LockParameter p) {
        return p.getStandstillTime() + "/" + p.getRotateTime() + "/" + p.getConstraintRotateTime();
    }

    /** Starts one control on the tapped tag and returns the listener's outcome. */
    private String run(TappableTag tag, String category, ControlBuilder control, Class<? extends LockControlListener> kind,
                       Consumer<SdkSpecCreator> start) {
        // Clearing first means the wait and result below see only callbacks from this run.
        heard.clear();
        // Each run builds a new spec and a new tap intent on the same tag object, so the simulated
        // lock keeps its state (open flag, key) across runs within a test.
        SdkSpecCreator creator = LockControlSdk.init(RuntimeEnvironment.getApplication()).initSpec()
                .control(control).lockControlListener(listener(kind)).nfcIntent(tag.tap()).lockCategory(category);
        // The start variant selects the protocol: plain start(), start("", "nfcstd20"), start("",
        // "nfc_fdw"), or refreshData(...).start(byte) for screens.
        start.accept(creator);
        // Progress callbacks (onOperate) are skipped unless their first argument is 200, which the
        // screen test treats as its outcome; waitFor failing means no outcome arrived in time.
        assertTrue(Page.waitFor(() -> heard.stream().anyMatch(h -> !h.startsWith("onOperate") || h.startsWith("onOperate(200,"))));
        // Returns the earliest outcome in arrival order; a later callback from the same run is
        // ignored.
        return heard.stream().filter(h -> !h.startsWith("onOperate") || h.startsWith("onOperate(200,")).findFirst().get();
    }

    /**
     * Shorthand for controls that need only a type and an auth code.
     */
    private static ControlBuilder control(int type, String code) {
        return new ControlBuilder.Builder().type(type).authCode(code).build();
    }

    @Test
    public void nfcstd10CloseParametersVersionKeysAndAuthorisation() {
        MeiKaiLock lock = new MeiKaiLock(UID_A, "12345678", false);
        // The lock starts open so that the close below has a state to change.
        lock.open = true;
        String o55 = SdkSpecCreator.LOCK_CATEGORY_O55;
        // Plain start() with no protocol argument is used for every command in this test.
        assertEquals("onCloseSuccess()", run(lock, o55, control(ControlBuilder.CLOSE, "12345678"), LockCloseListener.class, SdkSpecCreator::start));
        assertFalse(lock.open);
        ControlBuilder set = new ControlBuilder.Builder().type(ControlBuilder.SET_PARAMETER).authCode("12345678")
                .lockParameter(new LockParameter(4, 6, 9, 0)).build();
        // Parameters are written, then read back in the next run to prove the round trip.
        assertEquals("onSetParameterSuccess()", run(lock, o55, set, LockSetParameterListener.class, SdkSpecCreator::start));
        assertEquals("onReadParameterSuccess(4/6/9)", run(lock, o55, control(ControlBuilder.READ_PARAMETER, "12345678"), LockReadParameterListener.class, SdkSpecCreator::start));
        // Only the prefix of the version text is checked.
        assertTrue(run(lock, o55, control(ControlBuilder.READ_VERSION, "12345678"), LockReadVersionListener.class, SdkSpecCreator::start).startsWith("onReadVersionSuccess(MK-PN40"));
        assertEquals("onOpenedSuccess()", run(lock, o55, control(ControlBuilder.AUTHORIZATION, "12345678"), LockOpenListener.class, SdkSpecCreator::start));

        // SET_NEW_KEY authenticates with the current code and replaces it; the lock's code field
        // shows the new value afterwards.
        ControlBuilder newKey = new ControlBuilder.Builder().type(ControlBuilder.SET_NEW_KEY).authCode("12345678").newAuthCode("0A0B0C0D").build();
        assertEquals("onSetNewKeySuccess()", run(lock, o55, newKey, LockSetNewKeyListener.class, SdkSpecCreator::start));
        assertEquals("0A0B0C0D", lock.code);
        // SAVE_KEY carries no auth code; a four-character key is refused with code 1170.
        ControlBuilder shortKey = new ControlBuilder.Builder().type(ControlBuilder.SAVE_KEY).newAuthCode("1122").build();
        assertTrue(run(lock, o55, shortKey, LockSaveKeyListener.class, SdkSpecCreator::start).startsWith("onFailed(1170,"));
        // Waiting 500 ms for the code to change and expecting a timeout shows that the refused key
        // was never written, not even late.
        assertFalse(Page.waitFor(() -> !"0A0B0C0D".equals(lock.code), 500));
        // An eight-character key is saved outright, replacing the code without the old key.
        ControlBuilder save = new ControlBuilder.Builder().type(ControlBuilder.SAVE_KEY).newAuthCode("11223344").build();
        assertEquals("onSaveSuccess()", run(lock, o55, save, LockSaveKeyListener.class, SdkSpecCreator::start));
        assertEquals("11223344", lock.code);
        // After the save, the key set earlier no longer authorises and fails with 2105.
        assertTrue(run(lock, o55, control(ControlBuilder.AUTHORIZATION, "0A0B0C0D"), LockOpenListener.class, SdkSpecCreator::start).startsWith("onFailed(2105,"));
    }

    @Test
    public void nfcstd20ChallengeOpenStatusParametersVersionAndWrongKey() {
        Nfcstd20Lock lock = new Nfcstd20Lock(UID_A, "A1B2C3D4");
        String o55 = SdkSpecCreator.LOCK_CATEGORY_O55;
        // Every run in this test uses the nfcstd20 protocol through the two-argument start.
        Consumer<SdkSpecCreator> nfcstd20 = creator -> creator.start("", "nfcstd20");
        assertEquals("onOpenedSuccess()", run(lock, o55, control(ControlBuilder.OPEN, "A1B2C3D4"), LockOpenListener.class, nfcstd20));
        assertTrue(lock.open);
        // Opening a lock that is already open is refused with 2135 rather than reported as
        // success.
        assertTrue(run(lock, o55, control(ControlBuilder.OPEN, "A1B2C3D4"), LockOpenListener.class, nfcstd20).startsWith("onFailed(2135,"));
        // Status is reported as the single number 3100 for the open lock.
        assertEquals("onReadStatusSuccess(3100)", run(lock, o55, control(ControlBuilder.READ_STATUS, "A1B2C3D4"), LockReadStatusListener.class, nfcstd20));
        ControlBuilder set = new ControlBuilder.Builder().type(ControlBuilder.SET_PARAMETER).authCode("A1B2C3D4")
                .lockParameter(new LockParameter(4, 6, 9, 0)).build();
        assertEquals("onSetParameterSuccess()", run(lock, o55, set, LockSetParameterListener.class, nfcstd20));
        assertEquals("onReadParameterSuccess(4/6/9)", run(lock, o55, control(ControlBuilder.READ_PARAMETER, "A1B2C3D4"), LockReadParameterListener.class, nfcstd20));
        assertEquals("onReadVersionSuccess(NFC20-V1.0.4)", run(lock, o55, control(ControlBuilder.READ_VERSION, "A1B2C3D4"), LockReadVersionListener.class, nfcstd20));
        // A wrong key fails at the token step with code 2120 and that exact message.
        assertEquals("onFailed(2120,获取令牌失败)", run(lock, o55, control(ControlBuilder.OPEN, "00000000"), LockOpenListener.class, nfcstd20));
    }

    /** An nfc_fdw tag: status {10, 11, 13, 14} scales its level by 1.1; 0x8E is level 14 with the flag bit. */
    private static TappableTag fdwTag(boolean keyAccepted) {
        // Any command not matched below takes the next answer in this order; once all five are
        // used, a single zero byte is returned.
        byte[][] plain = {{10, 11, 0x13, 0x14}, {0}, {(byte) 0x8E}, {0}, {1, 2, 3, 4}};
        return new TappableTag(UID_A, false) {
            // The counter belongs to each tag instance, so every fdwTag call replays the sequence
            // from the start.
            private int plainAnswers;

            @Override
            protected byte[] respond(byte[] command) {
                // A seven-byte command beginning 0xB1 is the key check: two 0xAA bytes accept it,
                // two zero bytes refuse it.
                if (command.length == 7 && command[0] == (byte) 0xB1) {
                    return keyAccepted ? new byte[]{(byte) 0xAA, (byte) 0xAA} : new byte[]{0, 0};
                }
                // A 32-byte command makes the tag leave the field before it answers, so the SDK's
                // next send fails.
                if (command.length == 32) {
                    takeAway();
                    return new byte[16];
                }
                return plainAnswers < plain.length ? plain[plainAnswers++] : new byte[]{0};
            }
        };
    }

    @Test
    public void fdwSessionLevelRefusedKeyAndLostTag() {
        String o55 = SdkSpecCreator.LOCK_CATEGORY_O55;
        Consumer<SdkSpecCreator> fdw = creator -> creator.start("", "nfc_fdw");
        // With the key refused, the open fails with 2105 and that message.
        assertEquals("onFailed(2105,认证失败)", run(fdwTag(false), o55, control(ControlBuilder.OPEN, ""), LockOpenListener.class, fdw));
        // The level progress from the refused run is still in `heard` here; the next run would
        // clear it.
        assertTrue(heard.contains("onOperate(1500,15)"));
        // With the key accepted, the session reaches the 32-byte command, loses the tag, and
        // reports code 0 with a send-failure message.
        assertEquals("onFailed(0,发送指令失败)", run(fdwTag(true), o55, control(ControlBuilder.OPEN, ""), LockOpenListener.class, fdw));
    }

    @Test
    public void o50MutualAuthenticationOpensAndRefusesAWrongKey() {
        O50Lock lock = new O50Lock(UID_A, "A1B2C3D4");
        String o50 = SdkSpecCreator.LOCK_CATEGORY_O50;
        // A wrong key fails mutual authentication with 2130 and leaves the lock closed.
        assertTrue(run(lock, o50, control(ControlBuilder.OPEN, "00112233"), LockOpenListener.class, SdkSpecCreator::start).startsWith("onFailed(2130,"));
        assertFalse(lock.open);
        assertEquals("onOpenedSuccess()", run(lock, o50, control(ControlBuilder.OPEN, "A1B2C3D4"), LockOpenListener.class, SdkSpecCreator::start));
        assertTrue(lock.open);
    }

    @Test
    public void s2ChallengeReleasesAndRefusesAWrongKey() {
        S2Lock lock = new S2Lock(UID_V, "A1B2C3D4");
        String s2 = SdkSpecCreator.LOCK_CATEGORY_S2;
        // S2 uses the eight-byte identifier and the plain start().
        assertEquals("onOpenedSuccess()", run(lock, s2, control(ControlBuilder.OPEN, "A1B2C3D4"), LockOpenListener.class, SdkSpecCreator::start));
        // The close key differs from the lock's key only in its last digit and is refused with
        // 2140.
        assertTrue(run(lock, s2, control(ControlBuilder.CLOSE, "A1B2C3D5"), LockCloseListener.class, SdkSpecCreator::start).startsWith("onFailed(2140,"));
        // Only the successful open counted as a release; the refused close added none.
        assertEquals(1, lock.releases);
    }

    @Test
    public void screenRefreshSendsThePictureAndRefusesAnUnknownKey() {
        ScreenLock lock = new ScreenLock(UID_A, 1);
        // Bytes 0..129 make every position distinct, so a shifted or truncated transfer would fail
        // the comparison.
        byte[] picture = new byte[130];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) i;
        }
        String screen = SdkSpecCreator.NFC_SCREEN_01;
        ControlBuilder refresh = control(ControlBuilder.REFRESH_SCREEN, "");
        // The start byte 2 does not match the 1 the screen was built with, and the refresh fails
        // with 2160.
        assertTrue(run(lock, screen, refresh, RefreshStatusListener.class, creator -> creator.refreshData(picture).start((byte) 2)).startsWith("onFailed(2160,"));
        // A refresh that succeeds reports through onOperate with 200 instead of a dedicated
        // success callback.
        assertTrue(run(lock, screen, refresh, RefreshStatusListener.class, creator -> creator.refreshData(picture).start((byte) 1)).startsWith("onOperate(200,"));
        byte[] shown = new byte[130];
        // Only the first 130 bytes of the lock's screen buffer are compared with the picture.
        System.arraycopy(lock.screen, 0, shown, 0, 130);
        assertArrayEquals(picture, shown);
    }
}
