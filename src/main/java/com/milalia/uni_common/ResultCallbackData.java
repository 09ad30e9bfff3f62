/*
 * Callback reply: success carries code 200 with the given data, and the other form carries a
 * chosen code and message.
 */
package com.milalia.uni_common;

public class ResultCallbackData extends CallbackData {
    public ResultCallbackData() {
    }

    public ResultCallbackData(Object data) {
        this.code = 200;
        this.msg = "成功";
        this.data = data;
    }

    public ResultCallbackData(int code, String msg) {
        this.code = code;
        this.msg = msg;
        this.data = new Object();
    }
}
