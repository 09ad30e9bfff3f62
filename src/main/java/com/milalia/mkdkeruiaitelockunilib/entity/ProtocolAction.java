/*
 * Holds what a protocol flow wants done after one BLE callback. That is the packets to write now,
 * whether to keep waiting and for how long, and, once the flow ends, a result and an optional
 * error. writeAndWait keeps the flow open, finish and error close it, and none asks for nothing. A
 * flow counts as finished exactly when a result is present, whatever keepWaiting says.
 */
package com.milalia.mkdkeruiaitelockunilib.entity;

import java.util.Collections;
import java.util.List;

/**
 * 协议流程对于单次 BLE 回调事件的统一输出。
 */
public class ProtocolAction {
    private final List<byte[]> pendingWrites;
    private final ResultEntity result;
    private final boolean keepWaiting;
    private final long timeoutMs;
    private final Throwable error;
    private final HnttDeviceLog deviceLog;

    private ProtocolAction(Builder builder) {
        // The list is wrapped, not copied, so later changes to the builder's list still show
        // through, but callers cannot add or remove entries. A null list becomes an empty one, so
        // getPendingWrites never returns null.
        this.pendingWrites = builder.pendingWrites != null
                ? Collections.unmodifiableList(builder.pendingWrites)
                : Collections.emptyList();
        this.result = builder.result;
        this.keepWaiting = builder.keepWaiting;
        this.timeoutMs = builder.timeoutMs;
        this.error = builder.error;
        this.deviceLog = builder.deviceLog;
    }

    /**
     * 获取需要立即写回的数据包列表。
     */
    public List<byte[]> getPendingWrites() {
        return pendingWrites;
    }

    /**
     * 获取流程结果。
     */
    public ResultEntity getResult() {
        return result;
    }

    /**
     * 当前阶段是否需要继续等待后续蓝牙回调。
     */
    public boolean isKeepWaiting() {
        return keepWaiting;
    }

    /**
     * 获取当前阶段建议的等待超时时间。
     */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /**
     * 获取异常信息。
     */
    public Throwable getError() {
        return error;
    }

    /**
     * 获取通知日志。
     */
    public HnttDeviceLog getDeviceLog() {
        return deviceLog;
    }

    /**
     * 判断本次事件是否携带异常。
     */
    public boolean hasError() {
        return error != null;
    }

    /**
     * 判断本次事件是否携带日志。
     */
    public boolean hasDeviceLog() {
        return deviceLog != null;
    }

    /**
     * 判断流程是否已经结束。
     */
    public boolean isFinished() {
        // error() also sets a result, so an error action counts as finished; writeAndWait and none
        // never do.
        return result != null;
    }

    /**
     * Uses the 10000 ms default wait.
     */
    public static ProtocolAction writeAndWait(List<byte[]> pendingWrites) {
        return writeAndWait(pendingWrites, 10000L);
    }

    public static ProtocolAction writeAndWait(List<byte[]> pendingWrites, long timeoutMs) {
        return new Builder()
                .pendingWrites(pendingWrites)
                .keepWaiting(true)
                .timeoutMs(timeoutMs)
                .build();
    }

    public static ProtocolAction writeAndWait(byte[] pendingWrite) {
        return writeAndWait(Collections.singletonList(pendingWrite));
    }

    public static ProtocolAction writeAndWait(byte[] pendingWrite, long timeoutMs) {
        return writeAndWait(Collections.singletonList(pendingWrite), timeoutMs);
    }

    /**
     * Leaves the timeout at the builder default of 10000 ms.
     */
    public static ProtocolAction finish(ResultEntity result) {
        return new Builder()
                .result(result)
                .keepWaiting(false)
                .build();
    }

    public static ProtocolAction error(ResultEntity result, Throwable error) {
        return new Builder()
                .result(result)
                .error(error)
                .keepWaiting(false)
                .build();
    }

    /**
     * Returns an action with no writes, no result and keepWaiting false, so it is neither finished
     * nor waiting.
     */
    public static ProtocolAction none() {
        return new Builder().build();
    }

    public static class Builder {
        private List<byte[]> pendingWrites;
        private ResultEntity result;
        private boolean keepWaiting;
        /**
         * Default wait reported by any action whose creator sets no timeout.
         */
        private long timeoutMs = 10000L;
        private Throwable error;
        private HnttDeviceLog deviceLog;

        public Builder pendingWrites(List<byte[]> pendingWrites) {
            this.pendingWrites = pendingWrites;
            return this;
        }

        public Builder result(ResultEntity result) {
            this.result = result;
            return this;
        }

        public Builder keepWaiting(boolean keepWaiting) {
            this.keepWaiting = keepWaiting;
            return this;
        }

        public Builder timeoutMs(long timeoutMs) {
            this.timeoutMs = timeoutMs;
            return this;
        }

        public Builder error(Throwable error) {
            this.error = error;
            return this;
        }

        /**
         * The only way to attach a device log; none of the static factories sets one.
         */
        public Builder deviceLog(HnttDeviceLog deviceLog) {
            this.deviceLog = deviceLog;
            return this;
        }

        public ProtocolAction build() {
            return new ProtocolAction(this);
        }
    }
}
