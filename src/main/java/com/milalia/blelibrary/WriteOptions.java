/*
 * How a write goes out: data longer than the package size (a fixed size, or the MTU's payload)
 * is split into packages; the delays wait between packages and after the whole request; with
 * waitWriteResult each package waits for the stack's write callback before the next.
 */
package com.milalia.blelibrary;

import android.bluetooth.BluetoothGattCharacteristic;

public class WriteOptions {
    final int packageSize;
    final boolean useMtuAsPackageSize;
    final int packageWriteDelayMillis;
    final int requestWriteDelayMillis;
    final boolean waitWriteResult;
    final int writeType;

    private WriteOptions(Builder builder) {
        packageSize = builder.packageSize;
        useMtuAsPackageSize = builder.useMtuAsPackageSize;
        packageWriteDelayMillis = builder.packageWriteDelayMillis;
        requestWriteDelayMillis = builder.requestWriteDelayMillis;
        waitWriteResult = builder.waitWriteResult;
        writeType = builder.writeType;
    }

    public static class Builder {
        private int packageSize = 20;
        private boolean useMtuAsPackageSize;
        private int packageWriteDelayMillis;
        private int requestWriteDelayMillis;
        private boolean waitWriteResult = true;
        private int writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

        public Builder setPackageSize(int packageSize) {
            this.packageSize = Math.max(1, packageSize);
            this.useMtuAsPackageSize = false;
            return this;
        }

        public Builder setMtuAsPackageSize() {
            this.useMtuAsPackageSize = true;
            return this;
        }

        public Builder setPackageWriteDelayMillis(int millis) {
            this.packageWriteDelayMillis = millis;
            return this;
        }

        public Builder setRequestWriteDelayMillis(int millis) {
            this.requestWriteDelayMillis = millis;
            return this;
        }

        public Builder setWaitWriteResult(boolean waitWriteResult) {
            this.waitWriteResult = waitWriteResult;
            return this;
        }

        public Builder setWriteType(int writeType) {
            this.writeType = writeType;
            return this;
        }

        public WriteOptions build() {
            return new WriteOptions(this);
        }
    }
}
