/*
 * Error reply for callbacks, carrying a code, a message and an empty placeholder data object.
 */
package com.milalia.uni_common;

public class ErrorCallbackData extends CallbackData {
    public ErrorCallbackData() {
    }

    public ErrorCallbackData(int code, String msg) {
        this.code = code;
        this.msg = msg;
        this.data = new Object();
    }
}
