/*
 * Builds framed byte commands for the lock protocol from hex-string pieces, and keeps a
 * process-wide frame sequence counter. createSendByte takes the next sequence number from
 * toFourDigitHex and assembles the hex body. It then appends a CRC and a trailing 0x7E, prefixes
 * the header and length, appends an overall checksum and finally prefixes FA FB. getTime turns the
 * current local time into a compact hex timestamp, and the type constants supply the number
 * argument.
 */
package com.milalia.mkdkeruiaitelockunilib.cmd;

import android.text.TextUtils;

import com.milalia.mkdkeruiaitelockunilib.utils.CrcUtils;
import com.milalia.mkdkeruiaitelockunilib.utils.FunctionUtils;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

public class CmdUtils {
    /**
     * Shared by every frame built in this process; each createSendByte call advances it once.
     */
    private static int currentValue = 0; // 初始值

//    -------------------------- 数据消息体 开始 --------------------------
    // 心跳上报数据 4401
    public static final String HEARTBEAT_FRAME = "4401";
    // 状态上报数据 4402
    public static final String STATUS_DATA_FRAME = "4402";
    // 激活锁数据 4403
    public static final String ACTIVATION_DATA_FRAME = "4403";
    // 自检数据 4404
    public static final String SELF_CHECK_DATA_FRAME = "4404";
//    -------------------------- 数据消息体 结束 --------------------------

//    -------------------------- 监控指令下发 开始 --------------------------
    // 控制数据 4411
    public static final String CONTROL_DATA_FRAME = "4411";
    // 升级数据 4412
    public static final String UPGRADE_DATA_FRAME = "4412";
    // 配置数据 4413
    public static final String CONFIG_DATA_FRAME = "4413";
//    -------------------------- 监控指令下发 结束 --------------------------

//    -------------------------- 终端指令上报 开始 --------------------------
    // 基础数据 4414
    public static final String BASIC_DATA_FRAME = "4414";
    // 照片上报 4415
    public static final String PHOTO_REPORT_FRAME = "4415";
    // 告警信息上报 4416
    public static final String ALARM_REPORT_FRAME = "4416";
//    -------------------------- 终端指令上报 结束 --------------------------

    // 固定头
    public static final String HEADER = "02";
    // 默认传输
    public static final String DEFAULT_SEND = "00";
    // 协议头信息
    public static final String PROTOCOL_HEADER = "7e0105";

    /**
     * Increments before formatting, so the first call returns 0001. After 65535 it wraps to 0000,
     * then continues with 0001.
     */
    public static String toFourDigitHex() {
        currentValue++;
        currentValue &= 0xFFFF; // 保证值在0-65535之间
        return String.format("%04X", currentValue);
    }

    public static String getTime() {
        return convertToHex(LocalDateTime.now());
    }

    /**
     * 传入LocalDateTime时间
     */
    private static String convertToHex(LocalDateTime localDateTime) {
        int year = localDateTime.getYear();
        int month = localDateTime.getMonthValue();
        int day = localDateTime.getDayOfMonth();
        int hour = localDateTime.getHour();
        int minute = localDateTime.getMinute();
        int second = localDateTime.getSecond();

        return convertToHex(year, month, day, hour, minute, second);
    }

    /**
     * 传入数值时间
     */
    private static String convertToHex(int year,int month,int day,int hour,int minute,int second) {
        // Each field becomes two hex digits and the year keeps only its last two digits, giving 12
        // hex characters (6 bytes). For example, month 12 gives 0C and minute 59 gives 3B.
        StringBuilder hexBuilder = new StringBuilder();
        hexBuilder.append(String.format("%02X", year % 100))
                .append(String.format("%02X", month))
                .append(String.format("%02X", day))
                .append(String.format("%02X", hour))
                .append(String.format("%02X", minute))
                .append(String.format("%02X", second));
        return hexBuilder.toString();
    }

    /**
     * 注册数据
     * @param number 消息id
     * @param mac mac地址
     * @param msg 消息数值
     * @return 编码数值
     */
    public static byte[] createSendByte(String number,String mac,String msg){
        // Hex layout before framing: 7e0105, the four-digit sequence, mac, message type, 00, then
        // the optional data. mac and msg are appended unchanged.
        StringBuilder msgStr = new StringBuilder(PROTOCOL_HEADER);
//        命令帧序列
        msgStr.append(CmdUtils.toFourDigitHex());
//        锁id MAC
        msgStr.append(mac);
//        数据类型
        msgStr.append(number);
//        默认传输
        msgStr.append(DEFAULT_SEND);
        // A null or empty msg leaves the data area out instead of failing.
        if (!TextUtils.isEmpty(msg)){
//        数据区域
            msgStr.append(msg);
        }

//      校验和(CRC校验位，从Frame协议字到数据区结束) 需要去掉前面的7e
        int crc = CrcUtils.crc16(FunctionUtils.hexString2Bytes(msgStr.toString().substring(2)));
        byte[] bytes = FunctionUtils.intToByte(crc);
        byte[] add = FunctionUtils.add(FunctionUtils.hexString2Bytes(msgStr.toString()), bytes);
        // 126 is 0x7E, the byte that closes the body begun by 7e.
        add = FunctionUtils.add(add, new byte[]{126});

//        协议长度(L 协议长度描述长度2字节+数据长度+校验和2 字节) 协议的固定头
//        计算并添加长度
        bytes = FunctionUtils.intToByte(add.length + 2);
        add = FunctionUtils.add(FunctionUtils.add(FunctionUtils.hexString2Bytes(HEADER), bytes), add);

//        整体校验和=(除FAFB标识字节和校验位之外的所有字节按位累加，取低1byte)
        int crcNumber = CrcUtils.checkSum(add);
//        累加再取低一位
        bytes = FunctionUtils.intToByte(crcNumber);
        add = FunctionUtils.add(add, bytes);

//        再添加固定头
        add = FunctionUtils.add(new byte[]{-6,-5}, add);

        return add;
    }
}
