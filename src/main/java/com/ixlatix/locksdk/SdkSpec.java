/*
 * Single process-wide holder for the current lock operation's listener, command, NFC intent and
 * lock category.
 */
package com.ixlatix.locksdk;

import android.content.Intent;

import com.ixlatix.locksdk.listenner.LockControlListener;

public class SdkSpec {

    public LockControlListener listener;
    public ControlBuilder controlBuilder;
    public Intent intent;
    public String lockCategory;

    private SdkSpec(){

    }

    public static SdkSpec getInstance(){
        return SdkSpecHolder.getInstance2();
    }

    /**
     * Clears every field of the shared instance before returning it, so settings made through any
     * earlier SdkSpecCreator are lost.
     */
    public static SdkSpec getCleanInstance(){
        SdkSpec instance = getInstance();
        instance.reset();
        return instance;
    }

    private void reset(){
        listener = null;
        controlBuilder = null;
        intent = null;
        lockCategory = null;
    }

    /**
     * The nested class creates the instance once, on first use, so every getter returns the same
     * object.
     */
    public static final class SdkSpecHolder{
        public static final SdkSpec instance = new SdkSpec();

        public static SdkSpec getInstance2(){
            return instance;
        }
    }
}
