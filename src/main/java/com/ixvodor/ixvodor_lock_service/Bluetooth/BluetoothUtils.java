/*
 * Wraps two Bluetooth transports, BLE and classic SPP, behind one object that connects, closes,
 * scans, sends and reads, and passes results back through the app's callback interfaces. The
 * isConnecting, isConnected and isBluetoothBLE flags are shared by every method. Each connect call
 * records which transport it chose, and later close, stop, send, read and isSearching calls are
 * routed to that transport. Transport and search helpers are created lazily and then reused.
 * setContext should be called first, because the helpers receive whatever getContext() returns at
 * the moment they are used.
 */
package com.ixvodor.ixvodor_lock_service.Bluetooth;

import android.content.Context;

import com.ixvodor.ixvodor_lock_service.Bluetooth.BLE.BluetoothBLE;
import com.ixvodor.ixvodor_lock_service.Bluetooth.BLE.BluetoothBLESearchHelper;
import com.ixvodor.ixvodor_lock_service.Bluetooth.SPP.BluetoothSPP;
import com.ixvodor.ixvodor_lock_service.Bluetooth.SPP.BluetoothSearchHelper;
import com.ixvodor.ixvodor_lock_service.Interface.IConnectionInterface;
import com.ixvodor.ixvodor_lock_service.Interface.IDeviceResponseInterface;
import com.ixvodor.ixvodor_lock_service.Interface.ISearchInterface;
import com.ixvodor.ixvodor_lock_service.Utils.CommonUtil;

import java.util.List;

public class BluetoothUtils {

    private Context mContext = null;
    /**
     * Returns the stored application context, or null until setContext has been given a non-null
     * value.
     */
    private Context getContext() { return mContext; }
    /**
     * 设置Context
     * @param context
     */
    public void setContext(Context context) {
        // A null argument is ignored, so a context stored earlier stays in place rather than being
        // cleared.
        if (context == null) { return; }
        this.mContext = CommonUtil.getApplicationContext(context);
    }

    /** 是否正在连接中，true正在连接中，false表示没有正在连接中 */
    private boolean isConnecting = false;
    private void setConnecting(boolean connecting) { isConnecting = connecting; }
    public boolean isConnecting() { return isConnecting; }

    private boolean isConnected = false;
    private void setConnected(boolean connected) { isConnected = connected; }
    public boolean isConnected() { return isConnected; }

    /**
     * Records the transport chosen by the most recent connect attempt; it stays false until the
     * first BLE connect, so close, stop and isSearching go to the SPP side before any BLE connect
     * has been made.
     */
    private boolean isBluetoothBLE = false;
    protected boolean isBluetoothBLE() { return isBluetoothBLE; }
    private void setBluetoothBLE(boolean bluetoothBLE) { isBluetoothBLE = bluetoothBLE; }

    private BluetoothBLE mBluetoothBLE = null;
    /**
     * The BLE transport is built once. The context is re-applied on every call so that a later
     * setContext reaches the existing instance, including one built while the context was still
     * null.
     */
    protected BluetoothBLE initBluetoothBLE() {
        if (mBluetoothBLE == null) { mBluetoothBLE = new BluetoothBLE(getContext()); }
        mBluetoothBLE.setContext(getContext());
        return mBluetoothBLE;
    }

    private BluetoothSPP mBluetoothSPP = null;
    protected BluetoothSPP initBluetoothSPP() {
        if (mBluetoothSPP == null) { mBluetoothSPP = new BluetoothSPP(); }
        mBluetoothSPP.setContext(getContext());
        return mBluetoothSPP;
    }

    private BluetoothSearchHelper mBluetoothSearchHelper = null;
    /**
     * The search helpers receive no context here; search and scanLeDevice get the current context
     * on each call instead.
     */
    protected BluetoothSearchHelper initBluetoothSPPSearch() {
        if (mBluetoothSearchHelper == null) { mBluetoothSearchHelper = new BluetoothSearchHelper(); }
        return mBluetoothSearchHelper;
    }

    private BluetoothBLESearchHelper mBluetoothBLESearchHelper = null;
    protected BluetoothBLESearchHelper initBluetoothBLESearch() {
        if (mBluetoothBLESearchHelper == null) { mBluetoothBLESearchHelper = new BluetoothBLESearchHelper(); }
        return mBluetoothBLESearchHelper;
    }

    /**
     * 设置调试信息输出状态
     * @param outputDebugMessage
     */
    public void doSetOutputDebugMessage(boolean outputDebugMessage) {
        // Applies the flag to both transports, creating either of them if it does not exist yet.
        initBluetoothBLE().setOutputDebugMessage(outputDebugMessage);
        initBluetoothSPP().setOutputDebugMessage(outputDebugMessage);
    }

    /**
     * 设置蓝牙传输协议配置
     * @param protrol_service
     * @param protrol_write
     * @param protrol_notify
     * @param protrol_read
     */
    public void doSetBluetoothBleUUID(String protrol_service, String protrol_write, String protrol_notify, String protrol_read) {
        // Only the BLE transport takes these identifiers. They are stored on the shared instance,
        // so they apply to every later BLE connect until they are set again.
        initBluetoothBLE()
                .setUUID_DEVICE_SERVICE(protrol_service)
                .setUUID_DEVICE_WRITE(protrol_write)
                .setUUID_DEVICE_NOTIFY(protrol_notify)
                .setUUID_DEVICE_READ(protrol_read);

    }

    /**
     * 点击搜索到的蓝牙进行连接
     * @param macAddress 地址
     * @param connectionTimeout 连接超时时间
     */
    public void doConnectBluetooth(Object macAddress, int connectionTimeout, final IConnectionInterface iConnectionInterface){
        // A connect request made while another attempt is pending is dropped without any callback.
        if (isConnecting()) { return; }
        // The old link is closed before the transport flag changes, so doCloseConnect still
        // targets the transport that is actually open, for example a BLE link being replaced by an
        // SPP one.
        if (isConnected()) { doCloseConnect(); }
        setBluetoothBLE(false);
        setConnecting(true);
        // Runs after the flag is set, so false is passed to setStopConnection on the transport
        // that is about to connect rather than on the previous one.
        doStopConnection(false);
        initBluetoothSPP()
                .doConnectBluetooth(macAddress, connectionTimeout, new IConnectionInterface() {
                    @Override
                    public void OnDeviceConnectionChangeListener(boolean isConnected) {
                        if (!isConnected) {
                            setConnecting(false);
                            setConnected(false);
                            iConnectionInterface.OnDeviceConnectionChangeListener(false);
                            return;
                        }
                        setConnecting(false);
                        setConnected(true);
                        iConnectionInterface.OnDeviceConnectionChangeListener(true);
                    }
                });
    }

    /**
     * 点击搜索到的蓝牙进行连接
     * @param macAddress 地址
     * @param connectionTimeout 连接超时时间
     */
    public void doConnectBluetoothBLE(Object macAddress, int connectionTimeout, final IConnectionInterface iConnectionInterface){
        if (isConnecting()) { return; }
        if (isConnected()) { doCloseConnect(); }
        setBluetoothBLE(true);
        setConnecting(true);
        doStopConnection(false);
        initBluetoothBLE()
                .doConnectDeviceByBluetooth(macAddress, connectionTimeout, new IConnectionInterface() {
                    @Override
                    public void OnDeviceConnectionChangeListener(boolean isConnected) {
                        if (!isConnected) {
                            setConnecting(false);
                            setConnected(false);
                            iConnectionInterface.OnDeviceConnectionChangeListener(false);
                            return;
                        }
                        setConnecting(false);
                        setConnected(true);
                        iConnectionInterface.OnDeviceConnectionChangeListener(true);
                    }
                });
    }

    /**
     * 关闭设备连接
     */
    public void doCloseConnect() {
        // This passes true, which tells the current transport to stop the pending attempt and
        // clears isConnecting; the next connect passes false again before it starts.
        if (isConnecting()) { doStopConnection(true); }
        if (isBluetoothBLE()) {
            initBluetoothBLE().doCloseConnect();
        }else {
            initBluetoothSPP().doCloseConnect();
        }
        // Both flags are reset regardless of what the transport's close did, so the next connect
        // is never blocked by the isConnecting guard.
        setConnected(false);
        setConnecting(false);
        System.out.println("设备连接已断开！");
    }

    /**
     * 停止连接设备
     * @param stopConnection
     */
    public void doStopConnection(boolean stopConnection) {
        // Only true clears isConnecting here; with false the flag is left as it is and the value
        // is simply forwarded to the current transport.
        if (stopConnection) { setConnecting(false); }
        if (isBluetoothBLE()) {
            initBluetoothBLE().setStopConnection(stopConnection);
        }else {
            initBluetoothSPP().setStopConnection(stopConnection);
        }
    }


    /**
     * 搜索周边设备
     */
    public void doSearchBluetooth(final ISearchInterface iSearchInterface) {
        initBluetoothSPPSearch().search(getContext(), new BluetoothSearchHelper.SearchBluetoothListener() {
            @Override
            public void onSearchBluetoothFailed(BluetoothSearchHelper.BluetoothErrorType bluetoothErrorType) {
                // Converts the SPP helper's error type to the public enum. Any value not listed,
                // including ones added later, falls through to BLUETOOTH_SCAN_ERROR.
                ISearchInterface.BluetoothErrorType bluetoothErrorType1;
                switch (bluetoothErrorType) {
                    case NO_CONTEXT:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.NO_CONTEXT;
                        break;
                    case SEARCH_BLUETOOTH_TIMEOUT:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.SEARCH_BLUETOOTH_TIMEOUT;
                        break;
                    case SEARCH_BLUETOOTH_CANCEL:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.SEARCH_BLUETOOTH_CANCEL;
                        break;
                    case BLUETOOTH_ENABLE_ERROR:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.BLUETOOTH_ENABLE_ERROR;
                        break;
                    case BLUETOOTH_ADAPTER_ERROR:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR;
                        break;
                    default:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.BLUETOOTH_SCAN_ERROR;
                        break;
                }
                // The mapping always runs, but a null listener means the result is discarded, so
                // scanning without a listener is allowed.
                if (iSearchInterface == null) { return; }
                iSearchInterface.onSearchBluetoothFailed(bluetoothErrorType1);
            }

            @Override
            public void onSearchBluetoothSuccess(List<BluetoothDeviceModel> bleScanModelList) {
                if (iSearchInterface == null) { return; }
                iSearchInterface.onSearchBluetoothSuccess(bleScanModelList);
            }

            @Override
            public void onSearchBluetoothOver(List<BluetoothDeviceModel> bleScanModelList) {
                if (iSearchInterface == null) { return; }
                iSearchInterface.onSearchBluetoothOver(bleScanModelList);
            }
        });
    }

    /**
     * 搜索周边BLE设备
     */
    public void doSearchBluetoothBLE(final ISearchInterface iSearchInterface) {
        initBluetoothBLESearch().scanLeDevice(getContext(), new BluetoothBLESearchHelper.SearchBluetoothBLEListener() {
            @Override
            public void onSearchBluetoothFailed(BluetoothBLESearchHelper.BluetoothBLEErrorType bluetoothErrorType) {
                ISearchInterface.BluetoothErrorType bluetoothErrorType1;
                // The BLE mapping also carries BLUETOOTH_UNSUPPORT_BLE and
                // LOCATION_SERVICE_UNENABLE, which the SPP mapping has no cases for.
                switch (bluetoothErrorType) {
                    case NO_CONTEXT:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.NO_CONTEXT;
                        break;
                    case SEARCH_BLUETOOTH_TIMEOUT:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.SEARCH_BLUETOOTH_TIMEOUT;
                        break;
                    case SEARCH_BLUETOOTH_CANCEL:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.SEARCH_BLUETOOTH_CANCEL;
                        break;
                    case BLUETOOTH_ENABLE_ERROR:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.BLUETOOTH_ENABLE_ERROR;
                        break;
                    case BLUETOOTH_UNSUPPORT_BLE:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.BLUETOOTH_UNSUPPORT_BLE;
                        break;
                    case BLUETOOTH_ADAPTER_ERROR:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.BLUETOOTH_ADAPTER_ERROR;
                        break;
                    case LOCATION_SERVICE_UNENABLE:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.LOCATION_SERVICE_UNENABLE;
                        break;
                    default:
                        bluetoothErrorType1 = ISearchInterface.BluetoothErrorType.BLUETOOTH_SCAN_ERROR;
                        break;
                }
                if (iSearchInterface == null) { return; }
                iSearchInterface.onSearchBluetoothFailed(bluetoothErrorType1);
            }

            @Override
            public void onSearchBluetoothSuccess(List<BluetoothDeviceModel> bleScanModelList) {
                if (iSearchInterface == null) { return; }
                iSearchInterface.onSearchBluetoothSuccess(bleScanModelList);
            }

            @Override
            public void onSearchBluetoothOver(List<BluetoothDeviceModel> bleScanModelList) {
                if (iSearchInterface == null) { return; }
                iSearchInterface.onSearchBluetoothOver(bleScanModelList);
            }
        });
    }

    /**
     * 停止搜寻所有蓝牙
     */
    public void doStopSearch() {
        // Only helpers that already exist are stopped, so calling this before any search does not
        // create them, and both scan types are stopped at once.
        if (mBluetoothBLESearchHelper != null) { mBluetoothBLESearchHelper.stopScanLeDevice(); }
        if (mBluetoothSearchHelper != null) { mBluetoothSearchHelper.stopSearch(); }
    }

    /**
     * 是否正在搜索设备
     * @return
     */
    public boolean isSearching() {
        // The answer follows the transport of the last connect, not the last search. For example,
        // after doConnectBluetoothBLE followed by doSearchBluetooth, this reports the BLE scanner
        // and not the classic search that was started. It may also create the helper it asks.
        if (isBluetoothBLE()) {
            return initBluetoothBLESearch().isScanning();
        }else {
            return initBluetoothSPPSearch().isScanning();
        }
    }

    /**
     * 修改蓝牙BLE获取放发送通道MTU
     * @param mtu
     */
    public void doSetBluetoothBleMtu(int mtu) {
        // Only the BLE transport takes an MTU; SPP connections are not affected.
        initBluetoothBLE().setBleMTU(mtu);
    }

    /**
     * 发送数据封装
     *
     * @param iDeviceResponseInterface 回调函数
     * @param data                     发送的数据
     * @param isProtroDevice           是否需要协议处理
     */
    public void sendOperateData(IDeviceResponseInterface iDeviceResponseInterface, byte[] data, boolean isProtroDevice) {
        // When there is no link the data is dropped and iDeviceResponseInterface is never called.
        if (!isConnected()) {
            return;
        }
        if (isBluetoothBLE()) {
            // In the protocol path the data goes through sendByteDataPro, which takes no callback,
            // so iDeviceResponseInterface is not used there; the other path passes 0 and the
            // callback to sendByteData.
            if (isProtroDevice) {
                initBluetoothBLE().sendByteDataPro(data);
            }else {
                initBluetoothBLE().sendByteData(data, 0, iDeviceResponseInterface);
            }
        }else {
            if (isProtroDevice) {
                initBluetoothSPP().sendByteDataPro(data);
            } else {
                initBluetoothSPP().sendByteData(data, 0, iDeviceResponseInterface);
            }
        }
    }

    /**
     * 读取设备通信数据
     *
     * @param iDeviceResponseInterface
     */
    public void readOperateData(IDeviceResponseInterface iDeviceResponseInterface) {
        if (!isConnected()) {
            return;
        }
        // Reads are only forwarded over BLE; on an SPP link this returns without calling the
        // callback.
        if (!isBluetoothBLE()) { return; }
        initBluetoothBLE().readByteData(0, iDeviceResponseInterface);
    }
}
