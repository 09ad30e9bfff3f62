/*
 * Base type for per-protocol command builders. Every protocol implementation must supply the
 * abstract methods, while the few concrete methods return null unless overridden, so callers must
 * handle null for those commands.
 */
package com.milalia.lock_2.lock.reader.command;

import android.nfc.Tag;

import com.milalia.lock_2.lock.reader.constant.Nfc14443AMifareSectorEnum;

public abstract class NfcProtocolCmdHeader {

    /**
     * 获取各类分区的密码
     *
     * @param type 类型
     * @param sn   卡号
     * @return byte[]
     */
    public byte[] getMifare14443_ACheckPwd(Nfc14443AMifareSectorEnum type, String sn, String mac) {
        // Returns null here; only implementations that override it produce these key-check bytes.
        return null;
    }


    public abstract byte[] getCommandSelectModeCmd(Tag tag);

    public abstract byte[] getReadLockStatusAndElectricityCmd();

    public abstract byte[] getReadLockFirmwareVersionCmd();

    public abstract byte[] getReadLockInfoCmd();

    public abstract byte[] getOpenLockCmd(String pwd);

    public abstract byte[] getCloseLockCmd(String pwd);

    public abstract byte[] getReadOpenLockCountsCmd();

    public abstract byte[] getCheckPwdStatusCmd();

    public abstract byte[] resetNetwork();


    /**
     * Has the same null default as getMifare14443_ACheckPwd.
     */
    public byte[] getMifareCheckPwd(String pwdType, String Type) {
        return null;
    }


    /**
     * 获取网络模块状态命令
     *
     * @return byte[]
     */
    public abstract byte[] getNetworkStatus();


    /**
     * 获取日志存储地址
     *
     * @return byte[]
     */
    public abstract byte[] getRunLogAddressCmd();

    /**
     * 获取设备参数信息
     *
     * @return byte[]
     */
    public abstract byte[] getDeviceParamsCmd();


    /**
     * 读取指定分区的数据
     *
     * @param key      key
     * @param password 指定参数
     * @return byte[]
     */
    public abstract byte[] getReaderDataByAppointPieceCmd(String key, int password);


    /**
     * 写指定分区的数据
     *
     * @param key      key
     * @param password 指定参数
     * @return byte[]
     */
    public abstract byte[] getWriteDateByAppointCmd(String key, String password);


    /**
     * 获取设备MCU的状态
     *
     * @return byte[]
     */
    public abstract byte[] getDeviceMCUStatusCmd();


    /**
     * 重置设备MCU的状态
     *
     * @return byte[]
     */
    public abstract byte[] getResetMCUStatusCmd();


    /**
     * 获取设备的传感器状态命令
     *
     * @return byte[]
     */
    public abstract byte[] getDeviceSensorStatusCmd();


    /**
     * 获取mqtt登陆密码
     *
     * @return byte[]
     */
    public abstract byte[] getMqttLoginPwdCmd();


    /**
     * 获取SIM卡卡号
     *
     * @return byte[]
     */
    public abstract byte[] getSimCardIccIdCmd();


    // ####################################################################################

    public byte[] getNewReadLockStatusCmd() {
        // The newer-protocol commands default to null, so an implementation without support
        // produces no command rather than an error.
        return null;
    }

    public byte[] getPl56Fl23ReadLockStatusCmd() {
        // Unlike the methods around it, this default is built from the implementation's own
        // partition-read command, using the fixed key "10" and the integer 3. Every protocol
        // therefore supports it without overriding.
        return getReaderDataByAppointPieceCmd("10", 3);
    }

    public byte[] getNewWritePwdCmd(String pwd) {
        return null;
    }

    public byte[] getNewOpenCloseLockCmd(boolean isOpen) {
        // One builder covers both directions; in overriding implementations, isOpen decides
        // between open and close.
        return null;
    }
}
