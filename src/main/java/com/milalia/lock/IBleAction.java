/*
 * Contract for a Bluetooth lock link. init and connectBle report asynchronously through their
 * nested single-method interfaces, and isConnected and isConnecting expose the link state.
 * openLockByBle sends the password, and its power and status outcome arrives at the listener
 * registered through setPowerAndStatusListener.
 */
package com.milalia.lock;

import android.app.Activity;

public interface IBleAction {

    public void init(Activity activity, IInitResult initResult);

    public interface IInitResult {
        public void initResult(boolean result);
    }


    public void connectBle(String macAddress, IConnectResult connectResult);

    public interface IConnectResult {
        /**
         * 连接蓝牙后，回调通知连接结果
         *
         * @param connected
         * @param message
         */
        public void connectResult(boolean connected, String message);
    }

    public void disconnect();

    public boolean isConnected();

    public boolean isConnecting();


    /**
     * 开关锁
     *
     * @param psw
     */
    public void openLockByBle(String psw);


    /**
     * 开关锁返回结果
     */
    public void setPowerAndStatusListener(IPowerStatusResult powerStatusResult);

    public interface IPowerStatusResult {
        public void powerStatusResult(int power, int status);
    }
}
