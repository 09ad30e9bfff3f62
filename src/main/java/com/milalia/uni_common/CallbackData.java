package com.milalia.uni_common;

import com.alibaba.fastjson.JSON;

/**
 * Public mutable result holder whose eventId defaults to the creation time in milliseconds;
 * toJsonString serializes its public fields through fastjson.
 */
public class CallbackData {

    public long eventId;
    public int code;
    public String msg;
    public Object data;

    public CallbackData() {
        this.eventId = System.currentTimeMillis();
        this.code = 0;
        this.msg = "";
        this.data = null;
    }

    /**
     * 提供统一的 JSON 字符串输出
     */
    public String toJsonString() {
        return JSON.toJSONString(this);
    }
}
