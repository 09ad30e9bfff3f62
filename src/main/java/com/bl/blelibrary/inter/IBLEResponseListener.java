/*
 * What WLSAPI reports from the lock: the link state, then each decoded answer by command.
 */
package com.bl.blelibrary.inter;

/**
 * Lets the app receive the lock's link progress through the first three methods and each command's
 * outcome through the others. Answers that have no method of their own reach wlsUndefinedFeedback.
 */
public interface IBLEResponseListener {
    /**
     * Each link method carries the numeric state, so one implementation can tell which step it was
     * at.
     */
    void wlsBleConnectionSucceeded(int state);

    void wlsBleConnecting(int state);

    void wlsBleConnectionFailed(int state);

    void wlsCmdTimeOut();

    void wlsGetPower(boolean success, byte power);

    void wlsGetToken(byte[] token, String version);

    void wlsResetCloseLock(boolean success, byte result);

    void wlsSetTime(boolean success, byte result);

    void wlsUnlock(boolean success, byte result);

    void wlsLock(boolean success, byte result);

    void wlsResetDevice(boolean success, byte result);

    void wlsWriteCardResult(boolean success, byte more, int number, String data);

    void wlsReadLogProgress(byte total, byte index, byte type, String oldest, long openLogSize);

    void wlsReadLogStart(byte count, boolean success, byte type);

    void wlsStartAuth(byte errorCode, boolean success);

    void wlsSendDeviceInfo(byte errorCode, boolean success);

    void wlsEndAuth(byte errorCode, boolean success);

    void wlsDeleteAuth(byte errorCode, boolean success);

    void wlsUndefinedFeedback(String cmd, byte[] data);
}
