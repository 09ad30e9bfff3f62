/*
 * Adapts the KY53N key type to ElectronicKeyProtocol, forwarding each call to static CmdUtils
 * helpers much as Ky53EProtocol does. It differs in a few places. Opening the lock and lock state
 * use the getKy53N and dealKy53N variants, and lock-state calls pass the crypto result through.
 * Password validation accepts any non-empty array. The close-threshold call does not reach
 * CmdUtils at all. The cached log list it exposes is the same static CmdUtils.cacheLogs object
 * that Ky53EProtocol uses, so reads and clears through either adapter affect both.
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
 * Stateless singleton. All per-device data is carried by the arguments, so INSTANCE can be shared
 * across connections.
 */
public final class Ky53NProtocol implements ElectronicKeyProtocol {
    /**
     * The only instance, created when the class loads.
     */
    public static final Ky53NProtocol INSTANCE = new Ky53NProtocol();

    /**
     * Private so that INSTANCE stays the sole instance.
     */
    private Ky53NProtocol() {
    }

    @Override
    public ElectronicKeyType getKeyType() {
        // Identifies this adapter as KY53N for code that holds only the interface type.
        return ElectronicKeyType.KY53N;
    }

    /**
     * Heartbeat uses the same CmdUtils builder and parser as Ky53EProtocol. Only the key type and
     * the lock-related calls differ between the two adapters.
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

    @Override
    public byte[] getReadCacheLogCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getReadCacheLogCmd(mac, cryptoResult);
    }

    @Override
    public List<LogNode> dealReadCacheLog(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealReadCacheLog(value, cryptoResult);
    }

    /**
     * Returns the static CmdUtils.cacheLogs reference directly, the same list Ky53EProtocol
     * returns. It is not a per-adapter copy.
     */
    @Override
    public List<LogNode> getCacheLogs() {
        return CmdUtils.cacheLogs;
    }

    /**
     * Clears the shared static list in place, so logs read through either adapter are gone for
     * both. No request is sent to the device.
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
     * The timestamp is in seconds and is forwarded to CmdUtils unchanged.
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
     * Built without a crypto result, from the mac only. dealExchangeKey likewise parses the reply
     * without one.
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
     * Accepts any non-null array with at least one byte. A 1-byte password passes here but fails
     * Ky53EProtocol's four-byte minimum, and an empty or null array fails both. The null check
     * runs first, so the length is never read on null.
     */
    @Override
    public boolean isLockPasswordValid(byte[] lockPassword) {
        return lockPassword != null && lockPassword.length > 0;
    }

    /**
     * Uses the Ky53N-specific open-lock builder rather than the getOpenLockCmd that Ky53EProtocol
     * uses, passing the zeroOrOne flag through unchanged.
     */
    @Override
    public byte[] getOpenLockCmd(byte[] lockPassword, boolean zeroOrOne, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getKy53NOpenLockCmd(lockPassword, zeroOrOne, cryptoResult);
    }

    @Override
    public byte[] getConfigCloseThresholdCmd(byte[] lockPassword, int thresholdMillis, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return new byte[0];
    }

    /**
     * Parsed by dealKy53NOpenLockStatus, so the int values follow the Ky53N reply format defined
     * in CmdUtils.
     */
    @Override
    public int dealOpenLockStatus(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealKy53NOpenLockStatus(value, cryptoResult);
    }

    @Override
    public boolean dealOpenLock(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealKy53NOpenLock(value, cryptoResult);
    }

    /**
     * The lock-command reply goes through the Ky53N-specific parser, paired with the Ky53N
     * open-lock builder above.
     */
    @Override
    public boolean dealLockCmd(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealKy53NLockCmd(value, cryptoResult);
    }

    /**
     * Offline authorization and its management calls share the CmdUtils builders and parsers used
     * by Ky53EProtocol.
     */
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

    @Override
    public byte[] getLockSerialNumberCmd(String mac) {
        return CmdUtils.getLockSerialNumberCmd(mac);
    }

    @Override
    public LockInfo dealLockSerialNumber(byte[] value) {
        return CmdUtils.dealLockSerialNumber(value);
    }

    /**
     * Unlike Ky53EProtocol, this passes the crypto result into the Ky53N lock-state builder.
     */
    @Override
    public byte[] getLockStateCmd(String mac, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.getKy53NLockStateCmd(mac, cryptoResult);
    }

    /**
     * Must stay paired with getKy53NLockStateCmd. The reply is parsed by the Ky53N parser, which
     * also receives the crypto result.
     */
    @Override
    public LockStateEntity dealLockState(byte[] value, ElectronicKeyCryptoResolver.Result cryptoResult) {
        return CmdUtils.dealKy53NLockState(value, cryptoResult);
    }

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
     * The lock password is taken as a String here, unlike the byte array used for opening the
     * lock.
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
     * OTA packets reuse the shared CmdUtils builder. Index, last-packet marker and payload are
     * passed through unchanged.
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
