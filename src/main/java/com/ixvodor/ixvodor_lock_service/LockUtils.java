/*
 * Static facade of the padlock service over one BluetoothUtils: search, connect (BLE or classic),
 * UUIDs, debug output, and the lock commands. Each command is one 20-byte frame: the command
 * code from LockData (open 0x6E, read status 0x65) then its data (the password for open); the
 * lock answers in 20-byte frames, which are cut by LockData.checkReceiveData and handed to the
 * response interface the caller set.
 */
package com.ixvodor.ixvodor_lock_service;

import android.app.Activity;

import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothDeviceModel;
import com.ixvodor.ixvodor_lock_service.Bluetooth.BluetoothUtils;
import com.ixvodor.ixvodor_lock_service.Data.LockData;
import com.ixvodor.ixvodor_lock_service.Enum.LockEnumParams;
import com.ixvodor.ixvodor_lock_service.Interface.IConnectionInterface;
import com.ixvodor.ixvodor_lock_service.Interface.IDeviceResponseInterface;
import com.ixvodor.ixvodor_lock_service.Interface.ISearchInterface;

import java.util.List;

public class LockUtils {
    private static final BluetoothUtils BLUETOOTH = new BluetoothUtils();
    private static final LockData LOCK_DATA = new LockData();
    private static IDeviceResponseInterface responseInterface = new IDeviceResponseInterface();

    /** Receives the lock's frames, each cut at 20 bytes. */
    private static final IDeviceResponseInterface FRAMES = new IDeviceResponseInterface() {
        @Override
        public void ProcessData(byte[] bytes) {
            responseInterface.ProcessData(bytes);
        }

        @Override
        public boolean CheckReceiveDataOver(List<Byte> bytes) {
            return LOCK_DATA.checkReceiveData(bytes);
        }
    };

    public static void setIDeviceResponseInterface(IDeviceResponseInterface iDeviceResponseInterface) {
        responseInterface = iDeviceResponseInterface;
    }

    public static boolean isConnected() {
        return BLUETOOTH.isConnected();
    }

    public static boolean isConnecting() {
        return BLUETOOTH.isConnecting();
    }

    public static boolean isSearching() {
        return BLUETOOTH.isSearching();
    }

    public static void doSetOutputDebugMessage(boolean outputDebugMessage) {
        BLUETOOTH.doSetOutputDebugMessage(outputDebugMessage);
    }

    public static void doSetBluetoothBleUUID(String service, String write, String notify, String read) {
        BLUETOOTH.doSetBluetoothBleUUID(service, write, notify, read);
    }

    public static void doSearchBluetooth(Activity activity, boolean ble, ISearchInterface iSearchInterface) {
        BLUETOOTH.setContext(activity);
        if (ble) {
            BLUETOOTH.doSearchBluetoothBLE(iSearchInterface);
        } else {
            BLUETOOTH.doSearchBluetooth(iSearchInterface);
        }
    }

    public static void doStopSearch() {
        BLUETOOTH.doStopSearch();
    }

    public static void doConnect(Activity activity, BluetoothDeviceModel model, boolean ble, int timeoutMs,
                                 IConnectionInterface iConnectionInterface) {
        BLUETOOTH.setContext(activity);
        if (ble) {
            BLUETOOTH.doConnectBluetoothBLE(model.getBluetoothDevice(), timeoutMs, iConnectionInterface);
        } else {
            BLUETOOTH.doConnectBluetooth(model.getBluetoothDevice(), timeoutMs, iConnectionInterface);
        }
    }

    public static void doDisConnected() {
        BLUETOOTH.doCloseConnect();
    }

    /** Opens the lock with its password (up to 19 bytes). */
    public static void doOpenLock(byte[] password) {
        send(LockEnumParams.OperateLockType.OpenLock, password);
    }

    /** Asks the lock for its status and power. */
    public static void doReadDeviceData() {
        send(LockEnumParams.OperateLockType.ReadLockStatus, new byte[0]);
    }

    private static void send(LockEnumParams.OperateLockType type, byte[] data) {
        byte[] frame = new byte[20];
        frame[0] = LOCK_DATA.convertCommandByte(type);
        System.arraycopy(data, 0, frame, 1, Math.min(data.length, 19));
        BLUETOOTH.sendOperateData(FRAMES, frame, false);
    }
}
