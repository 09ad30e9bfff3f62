package com.milalia.mkdkeruiaitelockunilib.entity;

/**
 * 数字钥匙串明文：用户、门锁及授权起止与添加时间（各 yyyyMMddHHmmss）。
 */
public class HnttDigitalKeyPlain {
    private int userId;
    private long lockId;
    private String authStartTime;
    private String authEndTime;
    private String authTime;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getLockId() {
        return lockId;
    }

    public void setLockId(long lockId) {
        this.lockId = lockId;
    }

    public String getAuthStartTime() {
        return authStartTime;
    }

    public void setAuthStartTime(String authStartTime) {
        this.authStartTime = authStartTime;
    }

    public String getAuthEndTime() {
        return authEndTime;
    }

    public void setAuthEndTime(String authEndTime) {
        this.authEndTime = authEndTime;
    }

    public String getAuthTime() {
        return authTime;
    }

    public void setAuthTime(String authTime) {
        this.authTime = authTime;
    }

    /**
     * 三个时间都至少 14 个 ASCII 字符时才能组成钥匙串记录。
     */
    public boolean isValid() {
        return isTime(authStartTime) && isTime(authEndTime) && isTime(authTime);
    }

    private static boolean isTime(String time) {
        return time != null && time.length() >= 14 && time.chars().allMatch(c -> c < 0x80);
    }
}
