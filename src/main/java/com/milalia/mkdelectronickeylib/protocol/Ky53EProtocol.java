/*
 * Adapts the KY53E key type to the ElectronicKeyProtocol interface by forwarding every call to the
 * static helpers in CmdUtils. The calls come in pairs: a get...Cmd method returns the bytes to
 * send, and the matching deal... method turns the reply bytes into a boolean, int, entity or list.
 * The class holds no state of its own. The only shared state it touches is the static
 * CmdUtils.cacheLogs list, which Ky53NProtocol reads and clears through the very same reference.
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
import com.milalia.mkdelectronickeylib.utils.CmdUtils;
import com.milalia.mkdelectronickeylib.utils.ElectronicKeyCryptoResolver;

import java.util.List;

/**
 * Stateless singleton, so INSTANCE can be shared freely across connections. Any per-device data
 * travels in the mac and cryptoResult arguments rather than in fields.
 */
public final class Ky53EProtocol implements ElectronicKeyProtocol {
    /**
     * The only instance, created eagerly when the class loads. Callers compare against or pass
     * this object rather than constructing one.
     */
    public static final Ky53EProtocol INSTANCE = new Ky53EProtocol();

    /**
     * Private so that no second instance can exist alongside INSTANCE.
     */
    private Ky53EProtocol() {
    }

    @Override
    public ElectronicKeyType getKeyType() {
        // Tags this adapter as KY53E. Code that holds an ElectronicKeyProtocol can ask which key
        // model it is talking to without an instanceof check.
        return ElectronicKeyType.KY53E;
    }

    /**
     * Builds the heartbeat request from the device mac and the current crypto result. The reply
     * goes to dealHeartbeat, which, unlike most deal methods here, takes only the raw bytes.
     */
    @Override
    public byte[] getHeartbeatCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getHeartbeatCmd(mac, cryptoResult);
    }

    @Override
    public HeartEntity dealHeartbeat(byte[] value) {
        return CmdUtils.dealHeartbeat(value);
    }

    @Override
    public byte[] getElectronicKeyStateCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getElectronicKeyStateCmd(mac, cryptoResult);
    }

    @Override
    public ElectronicKeyInfo dealElectronicKeyState(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealElectronicKeyState(value, cryptoResult);
    }

    /**
     * Builds a request to read the key's cached logs. The reply is parsed by dealReadCacheLog into
     * LogNode entries.
     */
    @Override
    public byte[] getReadCacheLogCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getReadCacheLogCmd(mac, cryptoResult);
    }

    @Override
    public List<LogNode> dealReadCacheLog(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealReadCacheLog(value, cryptoResult);
    }

    /**
     * Returns the static CmdUtils.cacheLogs field itself rather than a new list. Changes made by
     * the caller, or by this class or Ky53NProtocol, are therefore seen by everyone holding the
     * reference.
     */
    @Override
    public List<LogNode> getCacheLogs() {
        return CmdUtils.cacheLogs;
    }

    /**
     * Empties the shared static list in place. Because Ky53NProtocol returns the same list,
     * clearing here also empties what that adapter's getCacheLogs returns. This affects only the
     * local list; getClearCacheLogCmd is the separate request sent to the device.
     */
    @Override
    public void clearCacheLogs() {
        CmdUtils.cacheLogs.clear();
    }

    @Override
    public byte[] getClearCacheLogCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getClearCacheLogCmd(mac, cryptoResult);
    }

    @Override
    public boolean dealClearCacheLog(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealClearCacheLog(value, cryptoResult);
    }

    @Override
    public byte[] getRestartCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getRestartCmd(mac, cryptoResult);
    }

    @Override
    public boolean dealRestart(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealRestart(value, cryptoResult);
    }

    /**
     * The time is passed to CmdUtils as a count of seconds, not milliseconds, so a value from
     * System.currentTimeMillis must be divided by 1000 first.
     */
    @Override
    public byte[] getSyncTimeCmd(long timestampSeconds, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getSyncTimeCmd(timestampSeconds, cryptoResult);
    }

    @Override
    public SyncTimeResult dealSyncTime(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealSyncTime(value, cryptoResult);
    }

    @Override
    public byte[] getSyncToneCmd(ElectronicKeyToneType toneType, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getSyncToneCmd(toneType, cryptoResult);
    }

    /**
     * One of the few requests built from the mac alone, without a crypto result. The reply goes to
     * dealExchangeKey, which also receives no crypto result and returns raw bytes.
     */
    @Override
    public byte[] getExchangeKeyCmd(String mac) {
        return CmdUtils.getExchangeKeyCmd(mac);
    }

    @Override
    public byte[] dealExchangeKey(byte[] value) {
        return CmdUtils.dealExchangeKey(value);
    }

    /**
     * Accepts a password only if it is non-null and at least 4 bytes long. A 3-byte array gives
     * false, while 4 or more bytes give true. The null test comes first, so a null array returns
     * false instead of throwing. Ky53NProtocol applies a looser rule.
     */
    @Override
    public boolean isLockPasswordValid(byte[] lockPassword) {
        return lockPassword != null && lockPassword.length >= 4;
    }

    /**
     * Forwards the zeroOrOne flag to CmdUtils unchanged. Ky53NProtocol routes the same call to a
     * Ky53N-specific builder instead.
     */
    @Override
    public byte[] getOpenLockCmd(byte[] lockPassword, boolean zeroOrOne, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getOpenLockCmd(lockPassword, zeroOrOne, cryptoResult);
    }

    /**
     * The threshold is passed through as milliseconds together with the lock password.
     */
    @Override
    public byte[] getConfigCloseThresholdCmd(byte[] lockPassword, int thresholdMillis, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getConfigCloseThresholdCmd(lockPassword, thresholdMillis, cryptoResult);
    }

    /**
     * Returns CmdUtils' int result unchanged, so the meaning of each value is defined there.
     */
    @Override
    public int dealOpenLockStatus(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealOpenLockStatus(value, cryptoResult);
    }

    @Override
    public boolean dealOpenLock(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealOpenLock(value, cryptoResult);
    }

    @Override
    public boolean dealLockCmd(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealLockCmd(value, cryptoResult);
    }

    @Override
    public byte[] getOfflineAuthCmd(AuthNode node, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getOfflineAuthCmd(node, cryptoResult);
    }

    @Override
    public boolean dealOfflineAuth(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealOfflineAuth(value, cryptoResult);
    }

    @Override
    public byte[] getManageOfflineAuthQueryCmd(int queryIndex, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getManageOfflineAuthQueryCmd(queryIndex, cryptoResult);
    }

    @Override
    public byte[] getManageOfflineAuthQueryAllCmd(ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getManageOfflineAuthQueryAllCmd(cryptoResult);
    }

    @Override
    public byte[] getManageOfflineAuthDeleteCmd(int deleteIndex, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getManageOfflineAuthDeleteCmd(deleteIndex, cryptoResult);
    }

    @Override
    public byte[] getManageOfflineAuthDeleteAllCmd(ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getManageOfflineAuthDeleteAllCmd(cryptoResult);
    }

    @Override
    public ManageOfflineAuthResult dealManageOfflineAuth(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealManageOfflineAuth(value, cryptoResult);
    }

    /**
     * Built from the mac only. The reply is parsed by dealLockSerialNumber from the raw bytes into
     * a LockInfo.
     */
    @Override
    public byte[] getLockSerialNumberCmd(String mac) {
        return CmdUtils.getLockSerialNumberCmd(mac);
    }

    @Override
    public LockInfo dealLockSerialNumber(byte[] value) {
        return CmdUtils.dealLockSerialNumber(value);
    }

    /**
     * Delegates to the CmdUtils overload that takes only the mac. Ky53NProtocol instead calls
     * getKy53NLockStateCmd, which also receives the crypto result.
     */
    @Override
    public byte[] getLockStateCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getLockStateCmd(mac);
    }

    /**
     * Uses the single-argument CmdUtils parser, matching the request built by getLockStateCmd
     * above.
     */
    @Override
    public LockStateEntity dealLockState(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealLockState(value);
    }

    /**
     * The version requests take no arguments at all. Their replies are parsed from the raw bytes
     * by dealLockProtocolVersion and dealLockFirmwareVersion.
     */
    @Override
    public byte[] getLockProtocolVersionCmd() {
        return CmdUtils.getLockProtocolVersionCmd();
    }

    @Override
    public LockProtocolVersionInfo dealLockProtocolVersion(byte[] value) {
        return CmdUtils.dealLockProtocolVersion(value);
    }

    @Override
    public byte[] getLockFirmwareVersionCmd() {
        return CmdUtils.getLockFirmwareVersionCmd();
    }

    @Override
    public LockFirmwareVersionInfo dealLockFirmwareVersion(byte[] value) {
        return CmdUtils.dealLockFirmwareVersion(value);
    }

    /**
     * Unlike getOpenLockCmd, the lock password here is a String. The mac is also included in the
     * request.
     */
    @Override
    public byte[] getEnterOtaModeCmd(String mac, String lockPassword, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getEnterOtaModeCmd(mac, lockPassword, cryptoResult);
    }

    @Override
    public boolean dealEnterOtaMode(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealEnterOtaMode(value, cryptoResult);
    }

    /**
     * Passes the packet index, the last-packet marker and the payload to CmdUtils unchanged. Each
     * reply is parsed by dealOtaPacket into an OtaPacketResult.
     */
    @Override
    public byte[] getOtaPacketCmd(int packetIndex, int whetherLastPacket, byte[] packet, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getOtaPacketCmd(packetIndex, whetherLastPacket, packet, cryptoResult);
    }

    @Override
    public OtaPacketResult dealOtaPacket(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealOtaPacket(value, cryptoResult);
    }
}
