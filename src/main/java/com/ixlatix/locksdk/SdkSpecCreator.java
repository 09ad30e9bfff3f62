/*
 * Writes a lock operation's command, listener, NFC intent and lock category into the shared
 * SdkSpec, then picks an NFC handler class and calls its entry method. It is obtained from
 * LockControlSdk.initSpec; the setters can be called in any order, followed by one start overload.
 * The overloads choose the handler by lock category alone, by category plus a byte for the screen
 * category, by category plus a version string, or by category plus a flag. refreshData stays in
 * this object and reaches only NfcLockControl2.
 */
package com.ixlatix.locksdk;

import android.content.Context;
import android.content.Intent;

import com.ixlatix.locksdk.listenner.LockControlListener;
import com.ixlatix.locksdk.nfc.NfcALockSession;
import com.ixlatix.locksdk.nfc.NfcLockController;
import com.ixlatix.locksdk.nfc.NfcLockControl;
import com.ixlatix.locksdk.nfc.NfcLockControl2;
import com.ixlatix.locksdk.nfc.NfcLockOpener;
import com.ixlatix.locksdk.nfc.NfcVLockSession;
import com.ixlatix.locksdk.nfc.Nfcstd23Starter;

public final class SdkSpecCreator {

    /**
     * 锁分类（默认）
     */
    public static final String LOCK_CATEGORY_O55 = "LOCK_CATEGORY_O55";

    /**
     * 锁分类
     */
    public static final String LOCK_CATEGORY_O50 = "LOCK_CATEGORY_O50";

    /**
     * 锁分类
     */
    public static final String LOCK_CATEGORY_S2 = "LOCK_CATEGORY_S2";

    /**
     * NFC 屏幕
     */
    public static final String NFC_SCREEN_01 = "NFC_SCREEN_01";


    /**
     * Supplies the Context for each start call; a collected Context yields null, which is passed
     * straight to the handler constructor.
     */
    private final LockControlSdk lockControl;
    /**
     * The shared singleton, cleared by the constructor. Setters write into it, so constructing
     * another SdkSpecCreator later wipes these settings.
     */
    private final SdkSpec sdkSpec;
    /**
     * Read only by start(byte) for NFC_SCREEN_01; a null array is passed on as is.
     */
    private byte[] refreshData;


    public SdkSpecCreator(LockControlSdk lockControl) {
        this.lockControl = lockControl;
        sdkSpec = SdkSpec.getCleanInstance();
    }

    public SdkSpecCreator control(ControlBuilder controlBuilder) {
        sdkSpec.controlBuilder = controlBuilder;
        return this;
    }

    public SdkSpecCreator lockControlListener(LockControlListener listener) {
        sdkSpec.listener = listener;
        return this;
    }

    public SdkSpecCreator nfcIntent(Intent intent) {
        sdkSpec.intent = intent;
        return this;
    }

    public SdkSpecCreator lockCategory(String lockCategory) {
        sdkSpec.lockCategory = lockCategory;
        return this;
    }

    public SdkSpecCreator refreshData(byte[] data) {
        this.refreshData = data;
        return this;
    }

    //无intent
    public void start() {
        // O50 and S2 return right after starting their own handler. O55 and every other value,
        // including null and NFC_SCREEN_01, end in NfcLockControl.startControl.
        Context context = lockControl.getContext();
        NfcLockControl nfcLockControl;
        // equals is called on the constant, so a null category does not throw and matches no
        // branch.
        if (LOCK_CATEGORY_O55.equals(sdkSpec.lockCategory)) {
            nfcLockControl = new NfcLockControl(context);
        } else if (LOCK_CATEGORY_O50.equals(sdkSpec.lockCategory)) {
            NfcLockOpener nfcLockOpener = new NfcLockOpener(context);
            nfcLockOpener.connectAndOpen();
            return;
        } else if (LOCK_CATEGORY_S2.equals(sdkSpec.lockCategory)) {
            NfcVLockSession vLockSession = new NfcVLockSession(context);
            vLockSession.connectAndStart();
            return;
        } else {
            nfcLockControl = new NfcLockControl(context);
        }
        nfcLockControl.startControl();
    }

    //无intent(字节u仅用于NFC_SCREEN_01)
    public void start(byte u) {
        // Same dispatch as start(), except NFC_SCREEN_01 gets its own branch: NfcLockControl2
        // receives refreshData and startLock receives u.
        Context context = lockControl.getContext();
        NfcLockControl nfcLockControl;
        if (LOCK_CATEGORY_O55.equals(sdkSpec.lockCategory)) {
            nfcLockControl = new NfcLockControl(context);
        } else if (LOCK_CATEGORY_O50.equals(sdkSpec.lockCategory)) {
            NfcLockOpener nfcLockOpener = new NfcLockOpener(context);
            nfcLockOpener.connectAndOpen();
            return;
        } else if (LOCK_CATEGORY_S2.equals(sdkSpec.lockCategory)) {
            NfcVLockSession vLockSession = new NfcVLockSession(context);
            vLockSession.connectAndStart();
            return;
        } else if (NFC_SCREEN_01.equals(sdkSpec.lockCategory)) {
            NfcLockControl2 control2 = new NfcLockControl2(context, refreshData);
            control2.startLock(u);
            return;
        } else {
            nfcLockControl = new NfcLockControl(context);
        }
        nfcLockControl.startControl();
    }

    //无intent(通过传入版本号来区分锁的类型)
    public void start(String test, String version) {
        // For O55 or an unrecognised category, version picks the handler: exactly "nfcstd23" goes
        // to Nfcstd23Starter, exactly "nfcstd20" to NfcLockController, anything containing
        // "nfc_fdw" to NfcALockSession, and the rest to NfcLockControl. The equals tests are
        // case-sensitive, so "NFCSTD20" falls through to NfcLockControl.
        Context context = lockControl.getContext();
        NfcLockControl nfcLockControl;
        if (LOCK_CATEGORY_O55.equals(sdkSpec.lockCategory)) {
            // version is read only in the O55 and default branches, so it must be non-null there;
            // O50, S2 and NFC_SCREEN_01 never touch it.
            if (version.equals("nfcstd23")) {
                Nfcstd23Starter nfcstd23Starter = new Nfcstd23Starter(context);
                nfcstd23Starter.sendSetParameter();
                return;
            }
            // The exact matches are tested before contains, so "nfcstd23_nfc_fdw" fails both
            // equals tests and goes to NfcALockSession.
            if (version.equals("nfcstd20")) {
                NfcLockController controller = new NfcLockController(context);
                controller.connectAndRun();
                return;
            } else if (version.contains("nfc_fdw")) {
                NfcALockSession control3;
                control3 = new NfcALockSession(context);
                control3.connectAndAuthenticate();
                return;
            }
            nfcLockControl = new NfcLockControl(context);
        } else if (LOCK_CATEGORY_O50.equals(sdkSpec.lockCategory)) {
            NfcLockOpener nfcLockOpener = new NfcLockOpener(context);
            nfcLockOpener.connectAndOpen();
            return;
        } else if (LOCK_CATEGORY_S2.equals(sdkSpec.lockCategory)) {
            NfcVLockSession vLockSession = new NfcVLockSession(context);
            vLockSession.connectAndStart();
            return;
        } else if (NFC_SCREEN_01.equals(sdkSpec.lockCategory)) {
            //do nothing
            return;
        } else {
            // Repeats the O55 version checks, so null, unknown and O55 categories behave alike.
            if (version.equals("nfcstd23")) {
                Nfcstd23Starter nfcstd23Starter = new Nfcstd23Starter(context);
                nfcstd23Starter.sendSetParameter();
                return;
            }

            if (version.equals("nfcstd20")) {
                NfcLockController controller = new NfcLockController(context);
                controller.connectAndRun();
                return;
            } else if (version.contains("nfc_fdw")) {
                NfcALockSession control3;
                control3 = new NfcALockSession(context);
                control3.connectAndAuthenticate();
                return;
            }
            nfcLockControl = new NfcLockControl(context);
        }
        nfcLockControl.startControl();
    }

    //无intent(传入true时按nfcstd23处理)
    public void start(boolean isnfcstd23) {
        // true sends O55 and unknown categories to Nfcstd23Starter.sendSetParameter, and false
        // sends them to NfcLockControl.startControl. This overload has no route to
        // NfcLockController or NfcALockSession.
        Context context = lockControl.getContext();
        NfcLockControl nfcLockControl;
        if (LOCK_CATEGORY_O55.equals(sdkSpec.lockCategory)) {
            if (isnfcstd23) {
                Nfcstd23Starter nfcstd23Starter = new Nfcstd23Starter(context);
                nfcstd23Starter.sendSetParameter();
                return;
            }
            nfcLockControl = new NfcLockControl(context);
        } else if (LOCK_CATEGORY_O50.equals(sdkSpec.lockCategory)) {
            NfcLockOpener nfcLockOpener = new NfcLockOpener(context);
            nfcLockOpener.connectAndOpen();
            return;
        } else if (LOCK_CATEGORY_S2.equals(sdkSpec.lockCategory)) {
            NfcVLockSession vLockSession = new NfcVLockSession(context);
            vLockSession.connectAndStart();
            return;
        } else if (NFC_SCREEN_01.equals(sdkSpec.lockCategory)) {
            //do nothing
            return;
        } else {
            if (isnfcstd23) {
                Nfcstd23Starter nfcstd23Starter = new Nfcstd23Starter(context);
                nfcstd23Starter.sendSetParameter();
                return;
            }
            nfcLockControl = new NfcLockControl(context);
        }
        nfcLockControl.startControl();
    }

}
