/*
 * Contract for NFC lock operations. init takes two identifier strings and reports readiness
 * through IInitResult. getStatus, openLock and version all take the same password, uid, NFC Tag
 * and int open, and differ only in their result interface. openLock reports coded progress and
 * then a final result. Status and version both use IStatusResult: progress messages first, then
 * open state, power, message and status. IReadResult, which delivers a read Tag, is not taken by
 * any method here.
 */
package com.milalia.lock;

import android.app.Activity;
import android.nfc.Tag;

public interface INfcAction {

    /**
     * NFC 初始化
     *
     * @param activity
     * @param aid
     * @param caid
     */
    public void init(Activity activity, String aid, String caid, IInitResult initResult);

    public interface IInitResult {
        public void initResult(boolean result);
    }


    /**
     * 读取Tag信息
     *
     * @param psw
     * @param uid
     * @param tag
     * @param open
     * @param statusResult
     */
    public void getStatus(String psw, String uid, Tag tag, int open, IStatusResult statusResult);

    /**
     * 开关锁
     *
     * @param psw
     * @param uid
     * @param tag
     * @param open
     * @param openResult
     */
    public void openLock(String psw, String uid, Tag tag, int open, IOpenResult openResult);


    /**
     * 读取锁版本
     *
     * @param psw
     * @param uid
     * @param tag
     * @param open
     * @param statusResult
     */
    public void version(String psw, String uid, Tag tag, int open, IStatusResult statusResult);


    public interface IReadResult {
        /**
         * NFC读取到的结果
         *
         * @param tag
         */
        public void readResult(Tag tag);
    }

    public interface IOpenResult {
        /**
         * 开锁进度
         *
         * @param progress
         */
        public void openProgress(String progress, int code);

        /**
         * 开锁结束
         *
         * @param open
         * @param message
         */
        public void openResult(boolean open, String message);
    }

    public interface IStatusResult {

        /**
         * 读取状态进度，一般为错误信息
         *
         * @param progress
         */
        public void statusProgress(String progress);

        /**
         * 读取设备状态结果
         *
         * @param open
         * @param power
         * @param message
         * @param status
         */
        public void statusResult(boolean open, int power, String message, int status);

    }


}
