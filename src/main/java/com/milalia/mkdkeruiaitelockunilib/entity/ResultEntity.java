package com.milalia.mkdkeruiaitelockunilib.entity;

/**
 * 统一结果：status 状态码、message 说明、data 附带数据（可为空），经 fastjson 交给 JS。
 */
public class ResultEntity {
    private final int status;
    private final String message;
    private final Object data;

    public ResultEntity(int status, String message) {
        this(status, message, null);
    }

    public ResultEntity(int status, String message, Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ResultEntity{status=" + status + ", message=" + message + ", data=" + data + "}";
    }
}
