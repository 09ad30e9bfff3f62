/*
 * Stand-in for the BLE-NFC reader SDK: the reader's events (link, card found and the rest its
 * callers override); the defaults do nothing. Events arrive on the main thread.
 */
package com.dk.bleNfc.DeviceManager;

public class DeviceManagerCallback {
    public void onReceiveConnectBtDevice(boolean blnIsConnection) {
    }

    public void onReceiveConnectionStatus(boolean isConnection) {
    }

    public void onReceiveDisConnectDevice(boolean blnIsDisConnection) {
    }

    public void onReceiveInitCiphy(boolean blnIsSuccess) {
    }

    public void onReceiveDeviceAuth(byte[] bytAuthData) {
    }

    public void onReceiveRfnSearchCard(boolean blnIsSus, int cardType, byte[] bytCardSn, byte[] bytCarATR) {
    }

    public void onReceiveButtonEnter(byte bytKeyCode) {
    }
}
