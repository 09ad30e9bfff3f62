/*
 * Event envelope of electronic-key streams sent to pages: code, event name (data, progress,
 * finish, error ...), msg, data, and progress counters.
 */
package com.milalia.iot.nfclock;

/**
 * Holds one event of an electronic-key stream for a page: a numeric code, the event name, a
 * message, a payload of any type, and optional current and total counters that report progress.
 */
public class ElectronicKeyEventResponseData<T> {
    private int code;
    private String event;
    private String msg;
    private Object data;
    /**
     * Boxed so that both counters stay null for events that carry no progress.
     */
    private Integer current;
    private Integer total;

    public int getCode() {
        return code;
    }

    /**
     * The setters do no checks and accept any value, null included.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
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

    public Integer getCurrent() {
        return current;
    }

    public void setCurrent(Integer current) {
        this.current = current;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
