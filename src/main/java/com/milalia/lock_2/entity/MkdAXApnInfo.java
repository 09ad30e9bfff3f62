/*
 * APN settings of the AX 4G lock: seven text fields.
 */
package com.milalia.lock_2.entity;

/**
 * Holds the APN settings of the AX 4G lock as seven text fields, each with a getter and setter and
 * no checks, so each one reads null until it is set.
 */
public class MkdAXApnInfo {
    private String apnName;
    private String apn;
    private String userName;
    private String userPsw;
    /**
     * The authentication and APN types are kept as text and are not parsed or checked here.
     */
    private String authType;
    private String apnType;
    private String apnRever1;

    public String getApnName() {
        return apnName;
    }

    public void setApnName(String apnName) {
        this.apnName = apnName;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPsw() {
        return userPsw;
    }

    public void setUserPsw(String userPsw) {
        this.userPsw = userPsw;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public String getApnType() {
        return apnType;
    }

    public void setApnType(String apnType) {
        this.apnType = apnType;
    }

    public String getApnRever1() {
        return apnRever1;
    }

    /**
     * Like the other setters, it stores the value as given, null included.
     */
    public void setApnRever1(String apnRever1) {
        this.apnRever1 = apnRever1;
    }
}
