/*
 * Why a scan could not run.
 */
package com.milalia.blelibrary.bean;

public enum ScannerExceptionType {
    BLUETOOTH_OFF, LACK_PERMISSION, SCAN_FAILED
}
