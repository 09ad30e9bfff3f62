/*
 * Shared plumbing for NFC lock handlers. It reads the tag from the intent held by the SdkSpec
 * singleton, opens an NfcA handle on it, and reports progress, success or failure to the SdkSpec
 * listener. Every report is posted to a handler bound to the main looper, so subclasses may call
 * the post methods from worker threads. Success and failure both close the tag handles before
 * notifying, so a subclass must finish all tag I/O before calling either; progress reports leave
 * the connection open.
 */
package com.ixlatix.locksdk.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixlatix.locksdk.ControlBuilder;
import com.ixlatix.locksdk.R;
import com.ixlatix.locksdk.SdkSpec;
import com.ixlatix.locksdk.callback.LockReadyListener;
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

public abstract class NfcLockBase {
    public Context context;
    public MainThreadHandler handler;
    public SdkSpec sdkSpec;
    public NfcA nfcA;
    public NfcV nfcV;

    /** The running control, shared with handlers that read it statically. */
    public static ControlBuilder controlBuilder;

    public NfcLockBase(Context context) {
        sdkSpec = SdkSpec.getInstance();
        // Each constructor call overwrites the static field with the singleton's current builder,
        // so the most recently constructed handler decides what static readers see.
        controlBuilder = sdkSpec.controlBuilder;
        // Keeping the application context means callbacks posted later hold no reference to the
        // caller's Activity.
        this.context = context.getApplicationContext();
        handler = new MainThreadHandler();
    }

    /**
     * Bound to the main looper, so posted Runnables run on the UI thread whichever thread created
     * the handler; it processes no messages of its own.
     */
    public static class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }

    public void postFailed(int errorCode, String description) {
        // Tag handles are closed on the main thread before the listener hears of the failure; with
        // a null listener the close still happens.
        handler.post(new Runnable() {
            @Override
            public void run() {
            closeTags();
                LockControlListener listener = sdkSpec.listener;
                if (listener == null) return;
                listener.onFailed(errorCode, description);
            }
        });
    }

    public void postSuccess(final Object object) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                closeTags();
                LockControlListener listener = sdkSpec.listener;
                if (listener == null) return;
                // Only the first matching listener type in this chain is called, so a listener
                // implementing several gets only the earliest one and a listener implementing none
                // gets no callback. The object must match the branch: an Integer for read status,
                // a LockParameter for read parameter, a String for version; otherwise the cast
                // throws on the main thread.
                if (listener instanceof LockOpenListener)
                    ((LockOpenListener) listener).onOpenedSuccess();
                else if (listener instanceof LockCloseListener)
                    ((LockCloseListener) listener).onCloseSuccess();
                else if (listener instanceof LockSetParameterListener)
                    ((LockSetParameterListener) listener).onSetParameterSuccess();
                else if (listener instanceof LockReadStatusListener)
                    ((LockReadStatusListener) listener).onReadStatusSuccess((Integer) object);
                else if (listener instanceof LockReadParameterListener)
                    ((LockReadParameterListener) listener).onReadParameterSuccess((LockParameter) object);
                else if (listener instanceof LockSetNewKeyListener)
                    ((LockSetNewKeyListener) listener).onSetNewKeySuccess();
                else if (listener instanceof LockReadyListener)
                    ((LockReadyListener) listener).onReady();
                else if (listener instanceof LockReadVersionListener)
                    ((LockReadVersionListener) listener).onReadVersionSuccess((String) object);
                else if (listener instanceof LockSaveKeyListener)
                    ((LockSaveKeyListener) listener).onSaveSuccess();
                else if(listener instanceof RefreshStatusListener)
                    ((RefreshStatusListener)listener).onRefreshStatusSuccess();
            }
        });
    }

    public void postOperate(final int state, final String description) {
        // Progress only: unlike success and failure, this leaves the tag handles open.
        handler.post(new Runnable() {
            @Override
            public void run() {
                LockControlListener listener = sdkSpec.listener;
                if (listener == null) return;
                listener.onOperate(state, description);
            }
        });
    }

    public Tag getTag() {
        // The tag comes from whatever intent the SdkSpec singleton currently holds; if that intent
        // carries no EXTRA_TAG the result is null.
        Tag tag = sdkSpec.intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return null;
        }
        return tag;
    }

    public boolean connectNfc() {
        // Reports progress code 4100 before trying. Returns true only when a tag is present and
        // the NfcA handle reports connected after connect(); a missing tag or any exception from
        // connect gives false.
        postOperate(4100, context.getString(R.string.lock_sdk_nfc_connecting));
        boolean flag = false;
        try {
            NfcA nfcA = getNfcA();
            if (null != nfcA) {
                nfcA.connect();
                if (nfcA.isConnected()) {
                    flag = true;
                }
            }
            return flag;
        }catch (Exception e){
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    public void closeTags(){
        // Closes whichever cached handles exist; exceptions are logged and swallowed so the post
        // methods always go on to notify the listener.
        try {
            if(nfcV!=null)
                nfcV.close();
            if(nfcA!=null)
                nfcA.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public String getOperationMessage() {
        String command;
        // Maps the builder's control type to a localized action name and inserts it into the
        // in-operation template. 1110 and 1111 share the close name, and any type not listed falls
        // to the set-new-key name. For example, type 1180 yields the template filled with the
        // version string.
        int commandType = sdkSpec.controlBuilder.controlType;
        switch (commandType) {
            case 1100:
                command = context.getString(R.string.lock_sdk_open);
                break;
            case 1120:
                command = context.getString(R.string.lock_sdk_set_parameter);
                break;
            case 1130:
                command = context.getString(R.string.lock_sdk_read_status);
                break;
            case 1140:
                command = context.getString(R.string.lock_sdk_read_parameter);
                break;
            case 1160:
                command = context.getString(R.string.lock_sdk_authorization);
                break;
            case 1180:
                command = context.getString(R.string.lock_sdk_version);
                break;
            case 1110:
            case 1111:
                command = context.getString(R.string.lock_sdk_close);
                break;
            default:
                command = context.getString(R.string.lock_sdk_set_new_key);
                break;
        }
        return String.format(context.getString(R.string.lock_sdk_nfc_in_operation), command);
    }

    /** Connects and runs the control; handlers that start this way override it. */
    public void connectAndRun() {
    }

    public NfcA getNfcA() {
        // The handle is made once from the current tag and cached, so later calls return it even
        // if the intent now carries a different tag. A missing tag returns null without caching,
        // so a later call can retry.
        if (nfcA == null) {
            Tag tag = getTag();
            if (tag == null) return null;
            nfcA = NfcA.get(tag);
        }
        return nfcA;
    }

    public NfcV getNfcV(){
        // Same caching as getNfcA, for the NfcV technology.
        if (nfcV == null) {
            Tag tag = getTag();
            if (tag == null) return null;
            nfcV = NfcV.get(tag);
        }
        return nfcV;
    }
}
