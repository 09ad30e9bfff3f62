/*
 * Describes one open or close request for either lock type. It is created only through Builder,
 * and its fields are fixed after construction. forMjsjg fills only the MAC, while forHntt carries
 * the HNTT parameters and copies their timeout. The constructor replaces a non-positive timeout
 * with 10000 ms, so getTimeoutMs is always positive.
 */
package com.milalia.mkdkeruiaitelockunilib.entity;

/**
 * 面向 SDK 公共 API 的统一开关锁请求描述。
 */
public class OpenLockRequest {
    public enum Operation {
        OPEN,
        CLOSE
    }

    private final Operation operation;
    private final String mac;
    private final HnttOpenLockRequest hnttRequest;
    private final long timeoutMs;

    private OpenLockRequest(Builder builder) {
        this.operation = builder.operation;
        this.mac = builder.mac;
        this.hnttRequest = builder.hnttRequest;
        this.timeoutMs = builder.timeoutMs > 0 ? builder.timeoutMs : 10000L;
    }

    /**
     * 获取操作类型。
     */
    public Operation getOperation() {
        return operation;
    }

    /**
     * 获取目标设备 MAC。
     */
    public String getMac() {
        return mac;
    }

    /**
     * 获取 HNTT 专属请求参数。
     */
    public HnttOpenLockRequest getHnttRequest() {
        return hnttRequest;
    }

    /**
     * 获取请求超时时间。
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * 构建一个 MJSJG 开锁请求。
     *
     * @param mac 目标设备 MAC
     * @return 请求对象
     */
    public static OpenLockRequest forMjsjg(String mac) {
        // No HNTT parameters are set, so getHnttRequest returns null for such a request.
        return new Builder().operation(Operation.OPEN).mac(mac).build();
    }

    /**
     * 构建一个 HNTT 开关锁请求。
     *
     * @param operation 开锁或关锁操作
     * @param request HNTT 开关锁请求参数
     * @return 请求对象
     */
    public static OpenLockRequest forHntt(Operation operation, HnttOpenLockRequest request) {
        // A null request gives a null HNTT part and the 10000 ms default. Otherwise the timeout is
        // the request's own, which its setter keeps positive.
        return new Builder()
                .operation(operation)
                .hnttRequest(request)
                .timeoutMs(request != null ? request.getTimeoutMs() : 10000L)
                .build();
    }

    public static class Builder {
        /**
         * Defaults to OPEN, so a builder that never calls operation produces an open request.
         */
        private Operation operation = Operation.OPEN;
        private String mac;
        private HnttOpenLockRequest hnttRequest;
        private long timeoutMs = 10000L;

        public Builder operation(Operation operation) {
            this.operation = operation;
            return this;
        }

        public Builder mac(String mac) {
            this.mac = mac;
            return this;
        }

        public Builder hnttRequest(HnttOpenLockRequest hnttRequest) {
            this.hnttRequest = hnttRequest;
            return this;
        }

        public Builder timeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public OpenLockRequest build() {
            return new OpenLockRequest(this);
        }
    }
}
