/*
 * Builds outgoing command bytes and parses reply bytes for one electronic key family. Each
 * operation is a pair: a get…Cmd method builds the frame to send, and a deal… method turns the
 * reply into a boolean, an int or an entity. Most methods take an
 * ElectronicKeyCryptoResolver.Result. The exchange-key, serial-number, protocol-version and
 * firmware-version commands and the heartbeat parser do not take one. ElectronicKeyProtocolFactory
 * hands out shared singletons, so any state an implementation keeps is shared by every caller of
 * that family.
 */
package com.milalia.mkdelectronickeylib.protocol;

import com.milalia.mkdelectronickeylib.entity.AuthNode;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyInfo;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyToneType;
import com.milalia.mkdelectronickeylib.entity.ElectronicKeyType;
import com.milalia.mkdelectronickeylib.entity.HeartEntity;
import com.milalia.mkdelectronickeylib.entity.LockFirmwareVersionInfo;
import com.milalia.mkdelectronickeylib.entity.LockInfo;
import com.milalia.mkdelectronickeylib.entity.LockProtocolVersionInfo;
import com.milalia.mkdelectronickeylib.entity.LockStateEntity;
import com.milalia.mkdelectronickeylib.entity.LogNode;
import com.milalia.mkdelectronickeylib.entity.ManageOfflineAuthResult;
import com.milalia.mkdelectronickeylib.entity.OtaPacketResult;
import com.milalia.mkdelectronickeylib.entity.SyncTimeResult;
import com.milalia.mkdelectronickeylib.utils.ElectronicKeyCryptoResolver;

import java.util.List;

/**
 * Binary protocol access for one electronic key family.
 */
public interface ElectronicKeyProtocol {
    /**
     * Identifies the family an implementation serves, matching the KY53E and KY53N cases the
     * factory switches on.
     */
    ElectronicKeyType getKeyType();

    /**
     * Needs only macKey and no Result, so it can be built before any crypto result exists;
     * dealExchangeKey returns raw bytes, the same type OnExchangeKeyListener delivers.
     */
    byte[] getExchangeKeyCmd(String macKey);

    byte[] dealExchangeKey(byte[] data);

    byte[] getClearCacheLogCmd(String macKey, ElectronicKeyCryptoResolver.Result result);

    boolean dealClearCacheLog(byte[] data, ElectronicKeyCryptoResolver.Result result);

    /**
     * Takes no input and returns nothing, so it can neither build nor parse a frame. It acts only
     * on the implementation instance, unlike getClearCacheLogCmd.
     */
    void clearCacheLogs();

    byte[] getReadCacheLogCmd(String macKey, ElectronicKeyCryptoResolver.Result result);

    /**
     * Returns the log entries parsed from one reply, as a list of LogNode.
     */
    List<LogNode> dealReadCacheLog(byte[] data, ElectronicKeyCryptoResolver.Result result);

    /**
     * There are four builders here: query one nid, query all, delete one nid and delete all. All
     * four replies go through the single parser dealManageOfflineAuth.
     */
    byte[] getManageOfflineAuthQueryCmd(int nid, ElectronicKeyCryptoResolver.Result result);

    byte[] getManageOfflineAuthQueryAllCmd(ElectronicKeyCryptoResolver.Result result);

    byte[] getManageOfflineAuthDeleteCmd(int nid, ElectronicKeyCryptoResolver.Result result);

    byte[] getManageOfflineAuthDeleteAllCmd(ElectronicKeyCryptoResolver.Result result);

    ManageOfflineAuthResult dealManageOfflineAuth(byte[] data, ElectronicKeyCryptoResolver.Result result);

    byte[] getOpenLockCmd(byte[] tailNumber, boolean useMkdPwd, ElectronicKeyCryptoResolver.Result result);

    /**
     * Three separate parsers read open-lock replies: two return booleans and dealOpenLockStatus
     * returns an int status.
     */
    boolean dealOpenLock(byte[] data, ElectronicKeyCryptoResolver.Result result);

    boolean dealLockCmd(byte[] data, ElectronicKeyCryptoResolver.Result result);

    int dealOpenLockStatus(byte[] data, ElectronicKeyCryptoResolver.Result result);

    /**
     * This method, the protocol and firmware version commands and isLockPasswordValid all take no
     * Result, unlike most commands.
     */
    byte[] getLockSerialNumberCmd(String tailNumber);

    LockInfo dealLockSerialNumber(byte[] data);

    byte[] getLockProtocolVersionCmd();

    LockProtocolVersionInfo dealLockProtocolVersion(byte[] data);

    boolean isLockPasswordValid(byte[] data);

    byte[] getLockFirmwareVersionCmd();

    LockFirmwareVersionInfo dealLockFirmwareVersion(byte[] data);

    /**
     * Carries the packetIndex and packetCount with each chunk, and dealOtaPacket parses the reply
     * into an OtaPacketResult.
     */
    byte[] getOtaPacketCmd(int packetIndex, int packetCount, byte[] packetData, ElectronicKeyCryptoResolver.Result result);

    OtaPacketResult dealOtaPacket(byte[] data, ElectronicKeyCryptoResolver.Result result);

    byte[] getEnterOtaModeCmd(String tailNumber, String mcuVersion, ElectronicKeyCryptoResolver.Result result);

    boolean dealEnterOtaMode(byte[] data, ElectronicKeyCryptoResolver.Result result);

    byte[] getRestartCmd(String tailNumber, ElectronicKeyCryptoResolver.Result result);

    boolean dealRestart(byte[] data, ElectronicKeyCryptoResolver.Result result);

    /**
     * The timestamp goes in as timeSec, and dealSyncTime returns it with a success flag as a
     * SyncTimeResult.
     */
    byte[] getSyncTimeCmd(long timeSec, ElectronicKeyCryptoResolver.Result result);

    SyncTimeResult dealSyncTime(byte[] data, ElectronicKeyCryptoResolver.Result result);

    /**
     * This interface declares no parser for the tone command.
     */
    byte[] getSyncToneCmd(ElectronicKeyToneType toneType, ElectronicKeyCryptoResolver.Result result);

    /**
     * Takes the old MAC key as bytes, while other key parameters are Strings. This interface
     * declares no parser for its reply.
     */
    byte[] getConfigCloseThresholdCmd(byte[] oldMacKey, int thresholdCm,
                                      ElectronicKeyCryptoResolver.Result result);

    byte[] getLockStateCmd(String tailNumber, ElectronicKeyCryptoResolver.Result result);

    LockStateEntity dealLockState(byte[] data, ElectronicKeyCryptoResolver.Result result);

    byte[] getElectronicKeyStateCmd(String tailNumber, ElectronicKeyCryptoResolver.Result result);

    ElectronicKeyInfo dealElectronicKeyState(byte[] data, ElectronicKeyCryptoResolver.Result result);

    /**
     * Builds with an aesKey and a Result, but dealHeartbeat parses with neither.
     */
    byte[] getHeartbeatCmd(String aesKey, ElectronicKeyCryptoResolver.Result result);

    HeartEntity dealHeartbeat(byte[] data);

    /**
     * Encodes one AuthNode; dealOfflineAuth reports success as a boolean.
     */
    byte[] getOfflineAuthCmd(AuthNode authNode, ElectronicKeyCryptoResolver.Result result);

    boolean dealOfflineAuth(byte[] data, ElectronicKeyCryptoResolver.Result result);

    /**
     * Takes no arguments, so whatever it returns comes from the implementation instance; with the
     * factory's shared singletons, that is the same for all callers.
     */
    List<LogNode> getCacheLogs();
}
