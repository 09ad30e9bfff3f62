/*
 * Plain mutable holder for one rule entry: a start and end datetime as longs, plus the int fields
 * nid, count, enable and authMode. The getters and setters store and return values unchanged, with
 * no checks between fields.
 */
package com.milalia.mkdelectronickeylib.entity;

public class RuleNode {
    /**
     * All six fields default to 0 until set, and nothing checks that startDatetime comes before
     * endDatetime.
     */
    private long startDatetime;
    private long endDatetime;
    private int nid;
    private int count;
    private int enable;
    private int authMode;

    public long getStartDatetime() {
        return startDatetime;
    }

    public void setStartDatetime(long startDatetime) {
        this.startDatetime = startDatetime;
    }

    public long getEndDatetime() {
        return endDatetime;
    }

    public void setEndDatetime(long endDatetime) {
        this.endDatetime = endDatetime;
    }

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getAuthMode() {
        return authMode;
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }
}
