package com.milalia.mkdelectronickeylib.entity;

/**
 * 电子钥匙信息（0x02 应答的 JSON）。
 */
public class ElectronicKeyInfo {
    private String dname;
    private String dtype;
    private String dhfversion;
    private String timezoo;
    private int freememory;
    private int logesize;
    private int authsize;

    public String getDname() {
        return dname;
    }

    public void setDname(String dname) {
        this.dname = dname;
    }

    public String getDtype() {
        return dtype;
    }

    public void setDtype(String dtype) {
        this.dtype = dtype;
    }

    public String getDhfversion() {
        return dhfversion;
    }

    public void setDhfversion(String dhfversion) {
        this.dhfversion = dhfversion;
    }

    public String getTimezoo() {
        return timezoo;
    }

    public void setTimezoo(String timezoo) {
        this.timezoo = timezoo;
    }

    public int getFreememory() {
        return freememory;
    }

    public void setFreememory(int freememory) {
        this.freememory = freememory;
    }

    public int getLogesize() {
        return logesize;
    }

    public void setLogesize(int logesize) {
        this.logesize = logesize;
    }

    public int getAuthsize() {
        return authsize;
    }

    public void setAuthsize(int authsize) {
        this.authsize = authsize;
    }
}
