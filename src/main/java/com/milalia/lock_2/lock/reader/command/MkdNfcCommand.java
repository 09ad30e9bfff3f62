/*
 * Static entry points that build command byte arrays for a connected MkdTag. Each method picks a
 * protocol implementation from the tag's technology class through getNfcProtocolCmdHeader, then
 * delegates to one NfcProtocolCmdHeader method, so the returned bytes depend entirely on that
 * implementation. A new implementation object is created on every call and none is cached.
 * Whatever the implementation returns is passed back as is, including null from base-class
 * defaults that the implementation does not override.
 */
package com.milalia.lock_2.lock.reader.command;

import com.milalia.lock_2.lock.nfc.tag.MkdTag;
import com.milalia.lock_2.lock.reader.command.impl.ISO14443ANfcProtocolImpl;
import com.milalia.lock_2.lock.reader.command.impl.ISO14443BNfcProtocolImpl;
import com.milalia.lock_2.lock.reader.command.impl.ISO15693NfcProtocolImpl;

public class MkdNfcCommand {


    /**
     * 获取选择模式的指令，根据Tag的类型匹配 nfcA / nfcB / nfcV 协议
     *
     * @return 返回锁类型的协议，如果找不到，默认给v的返回
     */
    public static byte[] getNfcSelectCommand(MkdTag mkdTag) {
        // Unlike the other commands, the select command receives the underlying Tag, so an
        // implementation can use tag data. mkdTag must be non-null here because getTag() is called
        // on it, even though the protocol lookup itself tolerates null.
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.getCommandSelectModeCmd(mkdTag.getTag());
    }


    /**
     * 获取NFC锁的状态和电量交互的命令，上层赋值指令的时候，下层进行匹配
     *
     * @return 返回锁类型的协议
     */
    public static byte[] getNfcLockStatusCommand(MkdTag mkdTag) {
        // Lock status and battery level share a single command.
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.getReadLockStatusAndElectricityCmd();
    }


    /**
     * 获取NFC锁的固件版本，上层赋值指令的时候，下层进行匹配
     *
     * @return 返回锁类型的协议
     */
    public static byte[] getNfcLockVersionCommand(MkdTag mkdTag) {
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.getReadLockFirmwareVersionCmd();
    }


    /**
     * 获取锁的信息
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] getNfcLockSerialNoCommand(MkdTag mkdTag) {
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.getReadLockInfoCmd();
    }


    /**
     * 获取开锁的命令
     *
     * @param mkdTag mkdTag
     * @param pwd    pwd
     * @return 返回锁类型的协议
     */
    public static byte[] getNfcUnLockCommand(MkdTag mkdTag, String pwd) {
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        // The password string goes to the implementation unchanged, and the implementation decides
        // how it is encoded.
        return protocolCmd.getOpenLockCmd(pwd);
    }


    /**
     * 获取关锁的命令
     *
     * @param mkdTag mkdTag
     * @param pwd    pwd
     * @return 返回锁类型的协议
     */
    public static byte[] getNfcLockCloseCommand(MkdTag mkdTag, String pwd) {
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.getCloseLockCmd(pwd);
    }


    /**
     * 获取检测密码状态的命令
     *
     * @param mkdTag mkdTag
     * @return 返回锁类型的协议
     */
    public static byte[] getNfcLockCheckPwdStatusCommand(MkdTag mkdTag) {
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.getCheckPwdStatusCmd();
    }


    /**
     * 获取锁的开锁次数
     *
     * @param mkdTag mkdTag
     * @return 返回锁类型的协议
     */
    public static byte[] getNfcLockOpenCountCommand(MkdTag mkdTag) {
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.getReadOpenLockCountsCmd();
    }


    /**
     * 重置网络
     *
     * @param mkdTag mkdTag
     * @return 返回锁类型的协议
     */
    public static byte[] getNfcResetNetworkCommand(MkdTag mkdTag) {
        NfcProtocolCmdHeader protocolCmd = getNfcProtocolCmdHeader(mkdTag);
        return protocolCmd.resetNetwork();
    }

    /**
     * 获取网络模块的状态
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] readNetworkStatusCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getNetworkStatus();
    }


    /**
     * 获取日志记录存储的地址
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] readRunLogAddressCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getRunLogAddressCmd();
    }


    /**
     * 获取设备的相关参数
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] readDeviceParamsAddressCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getDeviceParamsCmd();
    }


    /**
     * 读指定分区的数据
     *
     * @param mkdTag mkdTag
     * @param pwd1   pwd1
     * @param pwd2   pwd2
     * @return byte[]
     */
    public static byte[] readNfcAppointPieceDataCommand(MkdTag mkdTag, String pwd1, int pwd2) {
        // pwd1 and pwd2 become the key and the integer parameter of
        // getReaderDataByAppointPieceCmd, in that order.
        return getNfcProtocolCmdHeader(mkdTag).getReaderDataByAppointPieceCmd(pwd1, pwd2);
    }


    /**
     * 写指定分区的数据
     *
     * @param mkdTag mkdTag
     * @param pwd1   pwd1
     * @param pwd2   pwd2
     * @return byte[]
     */
    public static byte[] writeNfcAppointPieceDataCommand(MkdTag mkdTag, String pwd1, String pwd2) {
        // pwd1 becomes the key and pwd2 the password string of getWriteDateByAppointCmd.
        return getNfcProtocolCmdHeader(mkdTag).getWriteDateByAppointCmd(pwd1, pwd2);
    }


    /**
     * 获取设备MCU的状态
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] readDeviceMCUStatusCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getDeviceMCUStatusCmd();
    }


    /**
     * 重置设备MCU的状态
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] resetMCUStatusCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getResetMCUStatusCmd();
    }


    /**
     * 获取设备的传感器状态
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] readDeviceSensorStatusCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getDeviceSensorStatusCmd();
    }


    /**
     * 获取mqtt的一些登陆配置
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] readMQTTPasswordCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getMqttLoginPwdCmd();
    }


    /**
     * 获取sim卡的卡号
     *
     * @param mkdTag mkdTag
     * @return byte[]
     */
    public static byte[] readSimCardNumberCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getSimCardIccIdCmd();
    }


    // ################################### 下面是新指令 #############################################
    public static byte[] getNfcLockStatusNewCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getNewReadLockStatusCmd();
    }

    public static byte[] getPl56Fl23LockStatusCommand(MkdTag mkdTag) {
        return getNfcProtocolCmdHeader(mkdTag).getPl56Fl23ReadLockStatusCmd();
    }

    public static byte[] getNfcWritePasswordNewCommand(MkdTag mkdTag, String pwd) {
        return getNfcProtocolCmdHeader(mkdTag).getNewWritePwdCmd(pwd);
    }

    public static byte[] getNfcLockSwitchNewCommand(MkdTag mkdTag, boolean isOpen) {
        // isOpen chooses between open and close within a single command builder.
        return getNfcProtocolCmdHeader(mkdTag).getNewOpenCloseLockCmd(isOpen);
    }


    /**
     * Chooses the implementation by the suffix of the technology class name: NfcV maps to
     * ISO15693, NfcA to ISO14443A and NfcB to ISO14443B. A null tag, a tag that was never
     * connected (so it has no class), or any other technology such as NfcF all fall back to
     * ISO15693. For example, a tag whose techList starts with android.nfc.tech.NfcA gets
     * ISO14443ANfcProtocolImpl.
     */
    private static NfcProtocolCmdHeader getNfcProtocolCmdHeader(MkdTag mkdTag) {
        if (mkdTag == null || mkdTag.getNfcTypeClass() == null) {
            return new ISO15693NfcProtocolImpl();
        }
        return mkdTag.getNfcTypeClass().getName().endsWith("NfcV") ? new ISO15693NfcProtocolImpl() :
                mkdTag.getNfcTypeClass().getName().endsWith("NfcA") ? new ISO14443ANfcProtocolImpl() :
                        mkdTag.getNfcTypeClass().getName().endsWith("NfcB") ? new ISO14443BNfcProtocolImpl() :
                                new ISO15693NfcProtocolImpl();
    }

}
