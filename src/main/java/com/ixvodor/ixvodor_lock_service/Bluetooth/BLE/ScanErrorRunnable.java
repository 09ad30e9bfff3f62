/*
 * Runnable that tells a BluetoothBLESearchHelper's current listener the scan failed, using its
 * package-private listener field directly.
 */
package com.ixvodor.ixvodor_lock_service.Bluetooth.BLE;

class ScanErrorRunnable implements Runnable {

        private final BluetoothBLESearchHelper helper;

        ScanErrorRunnable(BluetoothBLESearchHelper helper) {
            this.helper = helper;
        }

        @Override
        public void run() {
            //告诉外界扫描失败，执行了自动停止扫描
            if (helper.mSearchBluetoothBLEListener != null){
                // Does nothing when no listener is set.
                helper.mSearchBluetoothBLEListener.onSearchBluetoothFailed(BluetoothBLESearchHelper.BluetoothBLEErrorType.BLUETOOTH_SCAN_ERROR);
            }
        }
}
