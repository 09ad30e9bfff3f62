/*
 * Answer envelope sent to pages: code 0 for success, else the lock result's key; msg; data.
 */
package com.milalia.iot.nfclock;

import com.milalia.lock_2.entity.MkdLockResult;

/**
 * Envelope for an answer to a page, holding a numeric code, a message and a payload, built
 * directly, from a lock result, or through the success and fail helpers.
 */
public class ResponseData<T> {
    private int code;
    private String msg;
    private Object data;

    /**
     * Leaves code at 0 and msg and data null until the setters fill them.
     */
    public ResponseData() {
    }

    public ResponseData(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Takes the code from the result's key and the message from its value.
     */
    public ResponseData(MkdLockResult result) {
        this(result.getKey(), result.getValue());
    }

    /**
     * Code 0 marks success; fail uses code 1, and neither sets data.
     */
    public static ResponseData<Object> success(String msg) {
        return new ResponseData<>(0, msg);
    }

    public static ResponseData<Object> fail(String msg) {
        return new ResponseData<>(1, msg);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
