/*
 * Holds the parameters for an HNTT open or close in a chainable object, where every setter returns
 * this. Either raw key bytes or plain key parameters may be supplied. isValid checks that one of
 * them is usable, along with a positive user ID and a non-empty initial key. The root key and
 * timeout setters turn bad input back into their defaults, so those getters never return null or a
 * non-positive value.
 */
package com.milalia.mkdkeruiaitelockunilib.entity;

/**
 * HNTT 门锁开关锁请求参数封装。
 *
 * <p>可直接传入 byte[] 形式的 digitalKey，也可以改用 digitalKeyPlain 传入明文参数。
 */
public class HnttOpenLockRequest {
    /**
     * 钥匙串。
     */
    private byte[] digitalKey;
    /**
     * 明文钥匙参数。
     */
    private HnttDigitalKeyPlain digitalKeyPlain;
    /**
     * 用户ID（大于0）。
     */
    private int userId;
    /**
     * 初始密钥。
     */
    private String initialKey;
    /**
     * 根密钥，默认 "TTMJ_123"。
     */
    private String rootKey = "TTMJ_123";
    /**
     * 操作超时时间（毫秒），小于等于 0 时使用 10000。
     */
    private long timeoutMs = 10000L;

    /**
     * 设置钥匙串数据。
     */
    public HnttOpenLockRequest setDigitalKey(byte[] digitalKey) {
        this.digitalKey = digitalKey;
        return this;
    }

    /**
     * 设置明文钥匙参数。
     */
    public HnttOpenLockRequest setDigitalKeyPlain(HnttDigitalKeyPlain digitalKeyPlain) {
        this.digitalKeyPlain = digitalKeyPlain;
        return this;
    }

    /**
     * 设置用户ID，必须大于0。
     */
    public HnttOpenLockRequest setUserId(int userId) {
        // Not checked here; a zero or negative ID is only caught when isValid is called.
        this.userId = userId;
        return this;
    }

    /**
     * 设置初始密钥。
     */
    public HnttOpenLockRequest setInitialKey(String initialKey) {
        this.initialKey = initialKey;
        return this;
    }

    /**
     * 设置根密钥，传 null 时恢复默认值。
     */
    public HnttOpenLockRequest setRootKey(String rootKey) {
        // An empty string is stored as given; only null restores the default.
        this.rootKey = rootKey == null ? "TTMJ_123" : rootKey;
        return this;
    }

    /**
     * 设置操作超时时间（毫秒），小于等于 0 时使用 10000。
     */
    public HnttOpenLockRequest setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs > 0 ? timeoutMs : 10000L;
        return this;
    }

    /**
     * 获取钥匙串数据。
     */
    public byte[] getDigitalKey() {
        return digitalKey;
    }

    /**
     * 获取明文钥匙参数。
     */
    public HnttDigitalKeyPlain getDigitalKeyPlain() {
        return digitalKeyPlain;
    }

    /**
     * 获取用户ID。
     */
    public int getUserId() {
        return userId;
    }

    /**
     * 获取初始密钥。
     */
    public String getInitialKey() {
        return initialKey;
    }

    /**
     * 获取根密钥。
     */
    public String getRootKey() {
        return rootKey;
    }

    /**
     * 获取操作超时时间（毫秒）。
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * 判断是否提供了钥匙串原始数据。
     */
    public boolean hasDigitalKey() {
        // An empty array counts the same as null.
        return digitalKey != null && digitalKey.length > 0;
    }

    /**
     * 判断是否提供了明文钥匙参数。
     */
    public boolean hasDigitalKeyPlain() {
        return digitalKeyPlain != null && digitalKeyPlain.isValid();
    }

    /**
     * 校验 HNTT 开关锁请求参数是否可用于后续协议流程。
     */
    public boolean isValid() {
        // Raw bytes and plain parameters are alternatives: either one is enough, and both may be
        // set.
        return userId > 0 && initialKey != null && !initialKey.isEmpty() && (hasDigitalKey() || hasDigitalKeyPlain());
    }
}
