/*
 * Stand-in for the BLE-NFC reader SDK: the reader did not answer a request in time.
 */
package com.dk.bleNfc.Exception;

public class DeviceNoResponseException extends Exception {
    public DeviceNoResponseException(String message) {
        super(message);
    }
}
