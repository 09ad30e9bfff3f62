/*
 * Static facade of the padlock service over one BluetoothUtils: search, connect (BLE or classic),
 * UUIDs, debug output, and the lock commands. Once the link is up the lock's AES key is read with a
 * plain ReadLockEncryptKey frame (reply: 0x66 then the 16 key bytes), and only then is the caller
 * told it is connected. Each command is then a 16-byte block, the command code from LockData
 * (open 0x6E, read status 0x65) then its data (the password for open), sealed by
 * LockData.encryptMessage with the lock's MAC as nonce into one 20-byte frame. The lock answers in
 * 20-byte frames, cut by LockData.checkReceiveData, opened the same way and handed to the
 * response interface the caller set: [0] command, [1] result, [3] status, [4] power.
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
    /** The connected lock's MAC bytes, the nonce of every sealed frame. */
    private static byte[] nonce = new byte[0];
    /** The connected lock's AES key; null until the lock has answered the key request. */
    private static byte[] secretKey;
    /** Told that the link is up once the key is known, or at once when the link drops. */
    private static IConnectionInterface connectionInterface;

    /** Receives the lock's frames, each cut at 20 bytes. */
    private static final IDeviceResponseInterface FRAMES = new IDeviceResponseInterface() {
        @Override
        public void ProcessData(byte[] bytes) {
            if (secretKey == null) {
                if (bytes[0] == LOCK_DATA.convertCommandByte(LockEnumParams.OperateLockType.ReadLockEncryptKey)) {
                    byte[] key = new byte[16];
                    System.arraycopy(bytes, 1, key, 0, 16);
                    secretKey = key;
                    connectionInterface.OnDeviceConnectionChangeListener(true);
                }
                return;
            }
            byte[] reply = LOCK_DATA.decryptMessage(bytes, nonce, secretKey, null);
            if (reply != null) {
                responseInterface.ProcessData(reply);
            }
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
        connectionInterface = iConnectionInterface;
        nonce = macBytes(model.getBluetoothDevice().getAddress());
        secretKey = null;
        IConnectionInterface keyFirst = new IConnectionInterface() {
            @Override
            public void OnDeviceConnectionChangeListener(boolean connected) {
                secretKey = null;
                if (!connected) {
                    iConnectionInterface.OnDeviceConnectionChangeListener(false);
                    return;
                }
                byte[] frame = new byte[20];
                frame[0] = LOCK_DATA.convertCommandByte(LockEnumParams.OperateLockType.ReadLockEncryptKey);
                BLUETOOTH.sendOperateData(FRAMES, frame, false);
            }
        };
        if (ble) {
            BLUETOOTH.doConnectBluetoothBLE(model.getBluetoothDevice(), timeoutMs, keyFirst);
        } else {
            BLUETOOTH.doConnectBluetooth(model.getBluetoothDevice(), timeoutMs, keyFirst);
        }
    }

    public static void doDisConnected() {
        BLUETOOTH.doCloseConnect();
    }

    /** Opens the lock with its password (up to 15 bytes). */
    public static void doOpenLock(byte[] password) {
        send(LockEnumParams.OperateLockType.OpenLock, password);
    }

    /** Asks the lock for its status and power. */
    public static void doReadDeviceData() {
        send(LockEnumParams.OperateLockType.ReadLockStatus, new byte[0]);
    }

    private static void send(LockEnumParams.OperateLockType type, byte[] data) {
        if (secretKey == null) {
            return;
        }
        byte[] block = new byte[16];
        block[0] = LOCK_DATA.convertCommandByte(type);
        System.arraycopy(data, 0, block, 1, Math.min(data.length, 15));
        BLUETOOTH.sendOperateData(FRAMES, LOCK_DATA.encryptMessage(block, nonce, secretKey, null), false);
    }

    private static byte[] macBytes(String mac) {
        String[] parts = mac.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}
