/*
 * Stand-in for the BLE-NFC reader SDK: the reader's own requests over the DeviceManager link
 * (battery, serial number, automatic card search, beep). Each waits for the reader's answer and
 * throws DeviceNoResponseException without one. The search flag belongs to one link.
 */
package com.dk.bleNfc.DeviceManager;

import android.content.Context;

import com.dk.bleNfc.Exception.DeviceNoResponseException;

import java.util.Arrays;

public class BleNfcDevice extends DeviceManager {
    private volatile boolean autoSearchCard;

    public BleNfcDevice(Context context) {
        super(context);
    }

    @Override
    protected void linkDropped() {
        autoSearchCard = false;
    }

    public boolean isAutoSearchCard() {
        return autoSearchCard;
    }

    public boolean startAutoSearchCard(byte searchCardTime, byte pollInterval) throws DeviceNoResponseException {
        autoSearchCard = exchange(new byte[]{0x03, searchCardTime, pollInterval})[1] == 0;
        return autoSearchCard;
    }

    public boolean stoptAutoSearchCard() throws DeviceNoResponseException {
        boolean stopped = exchange(new byte[]{0x04})[1] == 0;
        autoSearchCard &= !stopped;
        return stopped;
    }

    public boolean openBeep(int onMs, int offMs, int times) throws DeviceNoResponseException {
        return exchange(new byte[]{0x05, (byte) (onMs / 10), (byte) (offMs / 10), (byte) times})[1] == 0;
    }

    /** In volts. */
    public double getDeviceBatteryVoltage() throws DeviceNoResponseException {
        byte[] answer = exchange(new byte[]{0x01});
        return (((answer[1] & 0xFF) << 8) | (answer[2] & 0xFF)) / 1000.0;
    }

    public byte[] getSerialNumber() throws DeviceNoResponseException {
        byte[] answer = exchange(new byte[]{0x02});
        return Arrays.copyOfRange(answer, 1, answer.length);
    }
}
