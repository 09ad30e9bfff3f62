/*
 * Base listener of every lock control: a failure with its code and text, and progress steps.
 */
package com.ixlatix.locksdk.listenner;

public interface LockControlListener {
    void onFailed(int code, String msg);

    void onOperate(int code, String msg);
}
