/*
 * Drives an NFC padlock through LockControlSdk. init keeps the first Activity and builds a spec
 * creator for one fixed lock category. openLock, getStatus and version each pick a lock type and
 * protocol from the serial number, put the NFC tag into that Activity's Intent, and start one SDK
 * control command with the authorization code. Each command gets its own anonymous listener that
 * restarts the command on failure until the caller's retry budget is spent, then reports the last
 * error. The type and protocol are instance fields shared by all three operations, and every
 * operation needs init to have run first.
 */
package com.milalia.lock;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.ixlatix.locksdk.ControlBuilder;
import com.ixlatix.locksdk.LockControlSdk;
import com.ixlatix.locksdk.SdkSpecCreator;
import com.ixlatix.locksdk.listenner.LockOpenListener;
import com.ixlatix.locksdk.listenner.LockReadStatusListener;
import com.ixlatix.locksdk.listenner.LockReadVersionListener;

public class ZnsNfcLock implements INfcAction {

    /**
     * Set only by the first init call. Every operation reads its Intent, so calling openLock,
     * getStatus or version before init throws a NullPointerException.
     */
    Activity context;
    /**
     * Bound to the lock category chosen in init. Each operation builds its command on it, and
     * retries call start on it again with the current type and protocol.
     */
    SdkSpecCreator creator;
    /**
     * Written by each operation before it starts and read again when a listener retries. A retry
     * therefore uses whatever the most recent call stored, not necessarily the values its own call
     * chose.
     */
    String lockType = "";
    String lockProtocol = "";

    /**
     * Only the first call stores the Activity and builds the creator. Later calls keep the
     * original Activity, ignore the one passed in, and still report success.
     */
    @Override
    public void init(Activity activity, String subKey, String combineKey, IInitResult iInitResult) {
        if (context == null) {
            this.context = activity;
            LockControlSdk.init(context);
            creator = LockControlSdk.init(context).initSpec().lockCategory("LOCK_CATEGORY_O55");
            iInitResult.initResult(true);
        } else {
            iInitResult.initResult(true);
        }
    }

    @Override
    public void openLock(String lockKey, String lockSn, Tag tag, int failedRetryTimes,
                         IOpenResult openResult) {
        // The operation code follows the same serial test, and both branches overwrite the initial
        // value. For example, serial "2022A1" gives ZP40, nfcstd10 and 1100, while "2019B3" gives
        // PN40-2.3, nfcstd23 and 1101.
        int lockM7 = 1100;
        // Serial numbers starting with "2022" use the ZP40 protocol
        if (lockSn.startsWith("2022")) {
            lockType = "ZP40";
            lockProtocol = "nfcstd10";
            lockM7 = 1100;
        } else {
            lockType = "PN40-2.3";
            lockProtocol = "nfcstd23";
            lockM7 = 1101;
        }
        // The tag is stored in the Activity's own Intent under EXTRA_TAG, replacing any earlier
        // tag, and nfcIntent hands that same Intent to the SDK.
        Intent intent = context.getIntent();
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        creator.control(new ControlBuilder.Builder()
                        .type(lockM7)
                        .authCode(lockKey)
                        .build())
                .nfcIntent(intent)
                .lockControlListener(new LockOpenListener() {
                    // The counter belongs to this listener instance, so each call starts from
                    // zero. With failedRetryTimes 2, failures one and two restart the command and
                    // the third reports false with the SDK message. A budget of zero or less
                    // reports the first failure.
                    int retry = 0;

                    @Override
                    public void onOpenedSuccess() {
                        openResult.openResult(true, "成功");
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        if (failedRetryTimes > retry) {
                            retry++;
                            creator.start(lockType, lockProtocol);
                        } else {
                            openResult.openResult(false, msg);
                        }
                    }

                    @Override
                    public void onOperate(int code, String msg) {
                        // The numeric progress is always 0; only the SDK message is passed on.
                        openResult.openProgress(msg, 0);
                    }
                }).start(lockType, lockProtocol);

    }

    @Override
    public void getStatus(String lockKey, String lockSn, Tag tag, int failedRetryTimes,
                          IStatusResult statusResult) {
        if (lockSn.startsWith("2022")) {
            lockType = "ZP40";
            lockProtocol = "nfcstd10";
        } else {
            lockType = "PN40-2.3";
            lockProtocol = "nfcstd23";
        }
        Intent intent = context.getIntent();
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        // Unlike openLock, the operation code 1130 is the same for both lock types.
        creator.control(new ControlBuilder.Builder()
                        .type(1130)
                        .authCode(lockKey)
                        .build())
                .nfcIntent(intent)
                .lockControlListener(new LockReadStatusListener() {
                    // Same per-call retry counting as in openLock.
                    int retry = 0;

                    @Override
                    public void onReadStatusSuccess(int i) {
                        // Every success code other than 3100 gets the closed-state text, and 3100
                        // alone gets the open-state text. The raw code is still passed as the
                        // second argument either way.
                        String status = "关闭状态";
                        if (i == 3100) {
                            status = "打开状态";
                        }
                        statusResult.statusResult(true, i, status, 0);
                    }

                    @Override
                    public void onFailed(int i, String s) {
                        if (failedRetryTimes > retry) {
                            retry++;
                            creator.start(lockType, lockProtocol);
                        } else {
                            statusResult.statusResult(false, i, s, 0);
                        }
                    }


                    @Override
                    public void onOperate(int i, String s) {
                        statusResult.statusProgress(s);
                    }
                }).start(lockType, lockProtocol);
    }

    @Override
    public void version(String lockKey, String lockSn, Tag tag, int failedRetryTimes,
                        IStatusResult statusResult) {
        if (lockSn.startsWith("2022")) {
            lockType = "ZP40";
            lockProtocol = "nfcstd10";
        } else {
            lockType = "PN40-2.3";
            lockProtocol = "nfcstd23";
        }
        Intent intent = context.getIntent();
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        // The operation code 1180 is fixed for both lock types.
        creator.control(new ControlBuilder.Builder()
                        .type(1180)
                        .authCode(lockKey)
                        .build())
                .nfcIntent(intent)
                .lockControlListener(new LockReadVersionListener() {
                    int retry = 0;

                    @Override
                    public void onReadVersionSuccess(String s) {
                        // Success reports code 0, with the version string in the message slot.
                        statusResult.statusResult(true, 0, s, 0);
                    }

                    @Override
                    public void onFailed(int i, String s) {
                        if (failedRetryTimes > retry) {
                            retry++;
                            creator.start(lockType, lockProtocol);
                        } else {
                            statusResult.statusResult(false, i, s, 0);
                        }
                    }


                    @Override
                    public void onOperate(int i, String s) {
                        statusResult.statusProgress(s);
                    }
                }).start(lockType, lockProtocol);
    }
}
