/*
 * Wraps an Android NFC Tag and drives its first listed technology class (for example NfcA, NfcB,
 * NfcF or NfcV) through reflection. connect() must run first. It resolves the technology class and
 * instance that close, isConnected, transceive and isNfcVProtocol all read. Each of those methods
 * logs and returns a default if connect never succeeded. Failures are logged rather than thrown,
 * so callers get null, false or a two-byte marker array instead of exceptions.
 */
package com.milalia.lock_2.lock.nfc.tag;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;

import com.milalia.lock_2.log.MkdLog;
import com.milalia.lock_2.util.MkdNfcConvertUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

public class MkdTag {
    private final Tag mTag;
    /**
     * Both fields are set only by connect() and stay null until it succeeds. The other methods
     * treat null as not connected.
     */
    private Class<?> nfcTypeClass;
    private Object nfcTypeClassObject;

    /**
     * 支持的NFC技术类型列表
     */
    public static String[] supportTechList() {
        // Builds a new array on every call, holding the full class names of the four technologies.
        return new String[]{
                NfcA.class.getName(),
                NfcB.class.getName(),
                NfcF.class.getName(),
                NfcV.class.getName()
        };
    }

    public MkdTag(Tag mTag) {
        this.mTag = mTag;
    }

    public Tag getTag() {
        return mTag;
    }

    public Class<?> getNfcTypeClass() {
        return nfcTypeClass;
    }

    /**
     * Only techList[0] is used. That class is loaded, its static get(Tag) is invoked to obtain the
     * technology object, and connect() is then called on that object. If a later step fails,
     * nfcTypeClass can stay set while nfcTypeClassObject is null, which the other methods treat as
     * not connected.
     */
    public void connect() {
        if (mTag == null) {
            MkdLog.e("异常原因：NFC获取Tag为null");
            return;
        }
        String[] techList = mTag.getTechList();
        if (techList == null || techList.length == 0) {
            MkdLog.e("MkdTag_connect异常原因：NFC过滤techList为null");
            return;
        }
        try {
            // The tech class comes from the loader that loaded the Tag, as the Tag object passed to get() does.
            nfcTypeClass = Class.forName(techList[0], true, mTag.getClass().getClassLoader());
            if (nfcTypeClass == null) {
                MkdLog.e("MkdTag_connect异常原因：获取NFC类型【" + techList[0] + "】的类失败");
                return;
            }
            Method method = nfcTypeClass.getMethod("get", Tag.class);
            nfcTypeClassObject = method.invoke(null, mTag);
            if (nfcTypeClassObject == null) {
                MkdLog.e("MkdTag_connect异常原因：获取NFC类型对象类失败");
                return;
            }
            Method connect = nfcTypeClass.getMethod("connect");
            connect.invoke(nfcTypeClassObject);
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            MkdLog.e("MkdTag_connect异常原因：" + Objects.requireNonNull(e.getCause()).getMessage());
        }
    }

    public void close() {
        if (nfcTypeClass == null || nfcTypeClassObject == null) {
            MkdLog.e("MkdTag_close异常原因：获取NFC类型对象类失败");
            return;
        }
        try {
            Method method = nfcTypeClass.getMethod("close");
            method.invoke(nfcTypeClassObject);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            MkdLog.e("MkdTag_close异常原因：" + Objects.requireNonNull(e.getCause()).getMessage());
        }
    }

    public boolean isConnected() {
        if (nfcTypeClass == null || nfcTypeClassObject == null) {
            MkdLog.e("MkdTag_isConnected异常原因：获取NFC类型对象类失败");
            return false;
        }
        // Stays false when the reflective call fails or returns null.
        boolean isConnected = false;
        try {
            Method method = nfcTypeClass.getMethod("isConnected");
            Object isConnect = method.invoke(nfcTypeClassObject);
            if (isConnect != null) {
                isConnected = (Boolean) isConnect;
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            MkdLog.e("MkdTag_isConnected异常原因：" + Objects.requireNonNull(e.getCause()).getMessage());
        }
        return isConnected;
    }


    /**
     * Sends the raw bytes through the technology's transceive and returns the reply. It returns
     * null when connect() has not succeeded or when the reply is null.
     */
    public byte[] transceive(byte[] instruction) {
        if (nfcTypeClass == null || nfcTypeClassObject == null) {
            MkdLog.e("MkdTag_transceive异常原因：获取NFC类型对象类失败");
            return null;
        }
        byte[] responseData = null;
        try {
            Method connect = nfcTypeClass.getMethod("transceive", byte[].class);
            Object transceive = connect.invoke(nfcTypeClassObject, (Object) instruction);
            if (transceive != null) {
                responseData = (byte[]) transceive;
                // 非NfcV协议的响应在前面补一个字节
                if (!isNfcVProtocol()) {
                    byte[] responseDataTemp = new byte[responseData.length + 1];
                    System.arraycopy(responseData, 0, responseDataTemp, 1, responseData.length);
                    responseData = responseDataTemp;
                }
            }
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            e.printStackTrace();
            // On failure a two-byte marker is returned instead of null. It is {0x0F,0x0F} when the
            // cause message is exactly "Transceive failed", and {0xFF,0xFF} otherwise.
            if ("Transceive failed".equals(Objects.requireNonNull(e.getCause()).getMessage())) {
                responseData = new byte[]{0xF, 0xF};
            } else {
                responseData = new byte[]{-1, -1};
            }

            MkdLog.e("MkdTag_transceiveresponseData：" + MkdNfcConvertUtils.bytes2HexString(responseData));
            MkdLog.e("MkdTag_transceive异常原因：" + Objects.requireNonNull(e.getCause()).getMessage());
        }
        return responseData;
    }

    /**
     * Compares full class names, so this returns false until connect() has loaded a class.
     */
    public boolean isNfcVProtocol() {
        if (nfcTypeClass == null) {
            MkdLog.e("MkdTag_connect异常原因：获取NFC类型对象类失败");
            return false;
        }
        return nfcTypeClass.getName().equals(NfcV.class.getName());
    }


}
