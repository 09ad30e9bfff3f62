/*
 * Entry point that holds the caller's Context. init wraps it, and initSpec returns an
 * SdkSpecCreator that later fetches the Context back through getContext. It also keeps a
 * process-wide flag and a helper that closes an NFC-A connection.
 */
package com.ixlatix.locksdk;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class LockControlSdk {

    private static boolean isNew = false;
    /**
     * Held weakly, so getContext returns null once the Context has been garbage-collected; callers
     * keep their own reference while an operation runs.
     */
    private final WeakReference<Context> mContext;

    private LockControlSdk(Context context){
        this.mContext = new WeakReference<>(context);
    }

    public static LockControlSdk init(Context context){
        return new LockControlSdk(context);
    }

    public Context getContext(){
        return this.mContext.get();
    }

    public SdkSpecCreator initSpec(){
        return new SdkSpecCreator(this);
    }

    public static boolean isIsNew() {
        return isNew;
    }

    public static void setIsNew(boolean isNew) {
        LockControlSdk.isNew = isNew;
    }

    /**
     * Closes only an open connection; an IOException from close is printed and swallowed.
     */
    public static void closeNfc(Tag tag){
        NfcA nfcA = NfcA.get(tag);
        if (nfcA.isConnected()) {
            try {
                nfcA.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
