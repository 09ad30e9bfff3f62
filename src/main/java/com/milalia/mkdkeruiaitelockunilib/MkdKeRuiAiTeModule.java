/*
 * Exposes the lock library to uni-app JavaScript as a UniModule: each @UniJSMethod builds a
 * request, calls the MkdBleDataApi singleton and turns every ResultEntity or device log into JSON
 * for the JS callback. All methods share the singleton's state: init must run first to hand it the
 * Application, connect must succeed before the methods that check isDeviceConnect, and HNTT key or
 * lock-ID state set by negotiation or initialisation is read by later calls. Callbacks are always
 * invoked with invokeAndKeepAlive, so one JS function can receive several results. Local status
 * codes are 0 ok, 1 failed, 2 closed, 3 not connected, 4 disconnected, 5 log set, 9 bad parameters
 * and 11 key generation failed.
 */
package com.milalia.mkdkeruiaitelockunilib;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.milalia.blelibrary.bean.Device;
import com.milalia.mkdkeruiaitelockunilib.api.MkdBleDataApi;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttDeviceLog;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttDigitalKeyPlain;
import com.milalia.mkdkeruiaitelockunilib.entity.HnttOpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.OpenLockRequest;
import com.milalia.mkdkeruiaitelockunilib.entity.ProtocolAction;
import com.milalia.mkdkeruiaitelockunilib.entity.ResultEntity;
import com.milalia.mkdkeruiaitelockunilib.listener.HnttDeviceLogCallback;
import com.milalia.mkdkeruiaitelockunilib.listener.MkdBleConnectListener;
import com.milalia.mkdkeruiaitelockunilib.listener.MkdDataCallback;
import com.milalia.mkdkeruiaitelockunilib.protocol.hntt.HnttLockProtocol;
import com.milalia.mkdkeruiaitelockunilib.utils.LogUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Holds no fields of its own; all connection and key state lives in MkdBleDataApi, so every
 * instance of this module drives the same device.
 */
public class MkdKeRuiAiTeModule extends UniModule {

    /**
     * 初始化蓝牙模块
     */
    @UniJSMethod
    public void init() {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "init");
        // Uses the application context rather than the page context, so the singleton does not
        // keep a reference to a single page.
        MkdBleDataApi.getInstance().init((Application) mUniSDKInstance.getContext().getApplicationContext());
    }

    /**
     * 连接设备
     * @param mac 设备MAC地址
     * @param callback 连接结果回调 (status: 0=成功, 1=失败, 2=关闭)
     */
    @UniJSMethod
    public void connect(String mac, final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "connect: mac=" + mac);
        // The listener may fire more than once over a connection's life, for example success and
        // later close, which is why each branch keeps the JS callback alive.
        MkdBleDataApi.getInstance().connectDevice(mac, new MkdBleConnectListener() {
            @Override
            public void connectSuccess(Device device) {
                callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(0, "连接成功")));
            }

            @Override
            public void connectFailed(String errorMsg) {
                callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(1, "连接失败:" + errorMsg)));
            }

            @Override
            public void connectClose() {
                callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(2, "连接关闭")));
            }
        });
    }

    /**
     * 开锁 (默认使用MJSJG协议)
     * @param callback 开锁结果回调
     */
    @UniJSMethod
    public void unlock(final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "unlock (MJSJG)");
        // Returns status 3 at once without reaching openLock, so JS gets a result even when
        // nothing is sent.
        if (!MkdBleDataApi.getInstance().isDeviceConnect()) {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(3, "请先连接设备")));
            return;
        }

        // Uses the no-argument openLock overload, unlike openHnttLock, which passes an
        // OpenLockRequest built for HNTT.
        MkdBleDataApi.getInstance().openLock(new MkdDataCallback() {
            @Override
            public void data(ResultEntity resultEntity) {
                LogUtils.LOG_I("MkdKeRuiAiTeModule", "unlock result: " + resultEntity.getStatus() + "/" + resultEntity.getMessage());
                callback.invokeAndKeepAlive(JSON.toJSON(resultEntity));
            }
        });
    }

    /**
     * 释放连接
     * @param callback 释放结果回调
     */
    @UniJSMethod
    public void releaseLock(final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "releaseLock");
        // Reports status 4 straight after release returns, without waiting for any disconnect
        // event; disconnectDevice gives the same status and message.
        MkdBleDataApi.getInstance().release();
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(4, "断开连接成功")));
    }

    /**
     * 断开设备连接
     * @param callback 断开结果回调
     */
    @UniJSMethod
    public void disconnectDevice(final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "disconnectDevice");
        // Calls disConnectDevice instead of release, yet JS sees the same status 4 result as from
        // releaseLock.
        MkdBleDataApi.getInstance().disConnectDevice();
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(4, "断开连接成功")));
    }

    /**
     * 设置日志开关
     * @param debug 是否开启调试日志
     * @param callback 设置结果回调
     */
    @UniJSMethod
    public void openLog(boolean debug, final UniJSCallback callback) {
        // Sets a static flag, so the switch applies to every later LogUtils call in the process,
        // not just this module's calls.
        LogUtils.DEBUG = debug;
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "openLog: " + debug);
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(5, "设置日志成功：" + debug)));
    }

    /**
     * 获取当前连接的锁类型
     * @param callback 返回锁类型名称
     */
    @UniJSMethod
    public void getCurrentLockType(final UniJSCallback callback) {
        // Reports the lock type as its enum constant name in the message field with status 0.
        String lockType = MkdBleDataApi.getInstance().getCurrentLockType().name();
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(0, lockType)));
    }

    /**
     * 获取当前设备名称
     * @param callback 返回设备名称，无则返回空
     */
    @UniJSMethod
    public void getCurrentDeviceName(final UniJSCallback callback) {
        String deviceName = MkdBleDataApi.getInstance().getCurrentDeviceName();
        // A missing device name comes back as an empty message, still with status 0, so JS cannot
        // tell success from absence by status alone.
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(0, deviceName != null ? deviceName : "")));
    }

    /**
     * 检查HNTT密钥是否已就绪
     * @param callback 返回是否就绪 (true/false)
     */
    @UniJSMethod
    public void isHnttKeyReady(final UniJSCallback callback) {
        boolean ready = MkdBleDataApi.getInstance().isHnttKeyReady();
        // The boolean travels as the text "true" or "false" in the message field.
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(0, String.valueOf(ready))));
    }

    /**
     * 设置HNTT设备日志回调，设置后立即回调一次设置成功结果
     * @param callback 设备日志回调函数
     */
    @UniJSMethod
    public void setHnttDeviceLogCallback(final UniJSCallback callback) {
        // The same JS callback first gets the ResultEntity confirmation below and then raw
        // HnttDeviceLog objects, so JS must tell the two apart by their fields.
        MkdBleDataApi.getInstance().setHnttDeviceLogCallback(new HnttDeviceLogCallback() {
            @Override
            public void onDeviceLog(HnttDeviceLog deviceLog) {
                callback.invokeAndKeepAlive(JSON.toJSON(deviceLog));
            }
        });
        // Sent after registration, so by the time JS sees it the log callback is already in place.
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(0, "HNTT设备日志回调设置成功")));
    }

    /**
     * 启动HNTT密钥协商
     * @param initialKey 初始密钥
     * @param rootKey 根密钥
     * @param callback 协商结果回调
     */
    @UniJSMethod
    public void negotiateHnttKey(String initialKey, String rootKey, final UniJSCallback callback) {
        // Logs at most the first four characters of initialKey; a two-character key is logged as
        // both characters plus "...", and a null key as the text null.
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "negotiateHnttKey: initialKey=" + (initialKey != null ? initialKey.substring(0, Math.min(4, initialKey.length())) + "..." : "null"));
        MkdBleDataApi.getInstance().startHnttKeyNegotiation(initialKey, rootKey, new MkdDataCallback() {
            @Override
            public void data(ResultEntity resultEntity) {
                LogUtils.LOG_I("MkdKeRuiAiTeModule", "negotiateHnttKey result: " + resultEntity.getStatus() + "/" + resultEntity.getMessage());
                callback.invokeAndKeepAlive(JSON.toJSON(resultEntity));
            }
        });
    }

    /**
     * HNTT开锁/关锁
     * @param params 开锁参数JSON，包含以下字段：
     *   - operation: "open" 为开锁，其他为关锁
     *   - userId: 用户ID (int)
     *   - initialKey: 初始密钥
     *   - rootKey: 根密钥 (可选)
     *   - digitalKey: 数字钥匙 (十六进制字符串)
     *   - digitalKeyPlain: 明文钥匙JSON (未传digitalKey时使用)
     *   - timeoutMs: 超时时间 (可选)
     * @param callback 开锁结果回调
     */
    @UniJSMethod
    public void openHnttLock(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "openHnttLock: " + params.keySet());

        // Runs before the try block, so a missing connection is reported as status 3 even when
        // params could not be parsed.
        if (!MkdBleDataApi.getInstance().isDeviceConnect()) {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(3, "请先连接设备")));
            return;
        }
        try {
            String operationStr = params.getString("operation");
            // Only the exact text "open" opens; null, a missing key, "OPEN" or any other value
            // leads to a close request.
            boolean isOpen = "open".equals(operationStr);
            LogUtils.LOG_I("MkdKeRuiAiTeModule", "openHnttLock: operation=" + operationStr);

            HnttOpenLockRequest hnttReq = new HnttOpenLockRequest();

            // fastjson's getIntValue yields 0 when userId is absent, so a missing user ID is sent
            // as 0 instead of failing.
            hnttReq.setUserId(params.getIntValue("userId"));

            hnttReq.setInitialKey(params.getString("initialKey"));

            String rootKey = params.getString("rootKey");
            // A null or empty rootKey is left unset, keeping whatever default HnttOpenLockRequest
            // holds.
            if (rootKey != null && !rootKey.isEmpty()) {
                hnttReq.setRootKey(rootKey);
            }

            // 优先使用传入的数字钥匙(digitalKey)
            String digitalKeyHex = params.getString("digitalKey");
            // A non-empty digitalKey always wins; digitalKeyPlain is read only when digitalKey is
            // null or empty, and if both are missing no key is set on the request.
            if (digitalKeyHex != null && !digitalKeyHex.isEmpty()) {
                hnttReq.setDigitalKey(hexStringToBytes(digitalKeyHex));
            } else {
                // 否则使用明文钥匙(digitalKeyPlain)
                com.alibaba.fastjson.JSONObject planObj = params.getJSONObject("digitalKeyPlain");
                // Each plain-key field is copied by name; a missing lockId becomes 0 through
                // getLongValue, and missing time strings stay null.
                if (planObj != null) {
                    HnttDigitalKeyPlain keyPlain = new HnttDigitalKeyPlain();
                    keyPlain.setUserId(planObj.getIntValue("userId"));
                    keyPlain.setLockId(planObj.getLongValue("lockId"));
                    keyPlain.setAuthStartTime(planObj.getString("authStartTime"));
                    keyPlain.setAuthEndTime(planObj.getString("authEndTime"));
                    keyPlain.setAuthTime(planObj.getString("authTime"));
                    hnttReq.setDigitalKeyPlain(keyPlain);
                }
            }

            // 超时时间
            long timeoutMs = params.getLongValue("timeoutMs");
            // An absent timeoutMs reads as 0, so only a positive value overrides the request's
            // default timeout.
            if (timeoutMs > 0) {
                hnttReq.setTimeoutMs(timeoutMs);
            }

            // 设置操作类型
            OpenLockRequest request = OpenLockRequest.forHntt(
                    isOpen ? OpenLockRequest.Operation.OPEN : OpenLockRequest.Operation.CLOSE,
                    hnttReq);

            // 使用统一的openLock方法
            MkdBleDataApi.getInstance().openLock(request, new MkdDataCallback() {
                // The result is sent to JS only after the whole HNTT exchange ends; the callback
                // may also receive several results if openLock reports more than once.
                @Override
                public void data(ResultEntity resultEntity) {
                    LogUtils.LOG_I("MkdKeRuiAiTeModule", "openHnttLock result: " +
                            resultEntity.getStatus() + "/" + resultEntity.getMessage());
                    callback.invokeAndKeepAlive(JSON.toJSON(resultEntity));
                }
            });

        } catch (Exception e) {
            // Catches any exception raised while building the request, including an odd-length
            // digitalKey, and reports it as status 9 with the exception message.
            LogUtils.LOG_E("MkdKeRuiAiTeModule", "openHnttLock parse error: " + e.getMessage());
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(9, "HNTT参数解析错误: " + e.getMessage())));
        }
    }

    /**
     * HNTT开锁
     * @param params 同openHnttLock，operation=open
     * @param callback 开锁结果回调
     */
    @UniJSMethod
    public void unlockHntt(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        // Changes the caller's params map in place, overwriting any operation value already passed
        // in.
        params.put("operation", "open");
        openHnttLock(params, callback);
    }

    /**
     * HNTT关锁
     * @param params 同openHnttLock，operation=close
     * @param callback 开锁结果回调
     */
    @UniJSMethod
    public void closeHnttLock(com.alibaba.fastjson.JSONObject params, final UniJSCallback callback) {
        // Any value other than "open" closes, so "close" here only marks the intent; openHnttLock
        // does not check for it.
        params.put("operation", "close");
        openHnttLock(params, callback);
    }

    /**
     * 读取HNTT锁信息状态
     *
     * @param lockId 锁ID
     * @param callback 读取结果回调
     */
    @UniJSMethod
    public void readHnttLockInfo(String lockId, final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "readHnttLockInfo");
        if (!MkdBleDataApi.getInstance().isDeviceConnect()) {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(3, "请先连接设备")));
            return;
        }
        // The protocol builds the command from lockId; validation problems come back inside the
        // action and are handled by executeHnttAction.
        ProtocolAction action = HnttLockProtocol.INSTANCE.readLockInfo(lockId);
        executeHnttAction(action, callback);
    }

    /**
     * 读取HNTT锁详细状态
     *
     * @param callback 读取结果回调
     */
    @UniJSMethod
    public void readHnttLockDetail(final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "readHnttLockDetail");
        if (!MkdBleDataApi.getInstance().isDeviceConnect()) {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(3, "请先连接设备")));
            return;
        }
        // Unlike readHnttLockInfo, the detail command needs no parameters.
        ProtocolAction action = HnttLockProtocol.INSTANCE.readLockDetail();
        executeHnttAction(action, callback);
    }

    /**
     * 同步HNTT锁时间
     *
     * @param timeStr 时间字符串
     * @param callback 同步结果回调
     */
    @UniJSMethod
    public void syncHnttLockTime(String timeStr, final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "syncHnttLockTime: " + timeStr);
        if (!MkdBleDataApi.getInstance().isDeviceConnect()) {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(3, "请先连接设备")));
            return;
        }
        // The time string goes to the protocol unchanged; its format is checked only if syncTime
        // checks it, and any error is reported through the action.
        ProtocolAction action = HnttLockProtocol.INSTANCE.syncTime(timeStr);
        executeHnttAction(action, callback);
    }

    /**
     * HNTT锁初始化流程，核心逻辑在 MkdBleDataApi.initHnttLock 中，
     * 每一步结果通过 callback 回传。
     *
     * @param callback 结果回调
     */
    @UniJSMethod
    public void initHnttLock(final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "initHnttLock(aggregate)");
        // There is no connection check here, so any not-connected result must come from
        // MkdBleDataApi through the same callback, which may fire once per step.
        MkdBleDataApi.getInstance().initHnttLock(new MkdDataCallback() {
            @Override
            public void data(ResultEntity resultEntity) {
                callback.invokeAndKeepAlive(JSON.toJSON(resultEntity));
            }
        });
    }

    /**
     * 获取原生侧缓存的HNTT锁ID
     * @param callback 返回锁ID字符串，无缓存返回空
     */
    @UniJSMethod
    public void getCachedHnttLockId(final UniJSCallback callback) {
        String lockId = MkdBleDataApi.getInstance().getCachedHnttLockId();
        // As with the device name, a missing cached lock ID is status 0 with an empty message.
        callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(0, lockId != null ? lockId : "")));
    }

    /**
     * HNTT快捷开锁，核心逻辑在 MkdBleDataApi.quickUnlockHntt 中，每一步结果通过 callback 回传。
     *
     * @param callback 每一步的结果回调
     */
    @UniJSMethod
    public void quickUnlockHntt(final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "quickUnlockHntt(aggregate)");
        // Has no connection check either; each step's ResultEntity is passed to JS unchanged.
        MkdBleDataApi.getInstance().quickUnlockHntt(new MkdDataCallback() {
            @Override
            public void data(ResultEntity resultEntity) {
                callback.invokeAndKeepAlive(JSON.toJSON(resultEntity));
            }
        });
    }

    /**
     * 生成HNTT数字钥匙
     * @param userId 用户ID
     * @param lockId 锁ID
     * @param authStartTime 授权开始时间
     * @param authEndTime 授权结束时间
     * @param authTime 授权时间
     * @param initialKey 初始密钥
     * @param callback 生成结果回调，成功时message为生成的钥匙串
     */
    @UniJSMethod
    public void generateDigitalKey(int userId, String lockId, String authStartTime, String authEndTime, String authTime, String initialKey, final UniJSCallback callback) {
        LogUtils.LOG_I("MkdKeRuiAiTeModule", "generateDigitalKey: userId=" + userId + ", lockId=" + lockId);
        // Runs synchronously and needs no connection; the result is only as good as the given
        // times and initialKey.
        String encryptedHex = MkdBleDataApi.getInstance().generateHnttDigitalKey(
                userId, lockId, authStartTime, authEndTime, authTime, initialKey);
        // A null or empty string is treated as failure with status 11; any other string is
        // returned as the key in the message.
        if (encryptedHex != null && !encryptedHex.isEmpty()) {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(0, encryptedHex)));
        } else {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(11, "生成钥匙串失败")));
        }
    }

    // ==================== 私有辅助方法 ====================

    /**
     * 执行HNTT协议动作并通过callback返回结果
     */
    private void executeHnttAction(ProtocolAction action, final UniJSCallback callback) {
        // Status 9 covers a null action, the same code used for parse errors in openHnttLock.
        if (action == null) {
            callback.invokeAndKeepAlive(JSON.toJSON(new ResultEntity(9, "参数错误")));
            return;
        }
        // A protocol-level error is returned to JS with the action's own ResultEntity, and no
        // command is sent.
        if (action.hasError()) {
            callback.invokeAndKeepAlive(JSON.toJSON(action.getResult()));
            return;
        }
        // Every command goes through sendHnttCommand, so the reply arrives later on the callback,
        // not as a return value.
        MkdBleDataApi.getInstance().sendHnttCommand(action, new MkdDataCallback() {
            @Override
            public void data(ResultEntity resultEntity) {
                LogUtils.LOG_I("MkdKeRuiAiTeModule", "executeHnttAction result: " + resultEntity.getStatus() + "/" + resultEntity.getMessage());
                callback.invokeAndKeepAlive(JSON.toJSON(resultEntity));
            }
        });
    }

    /**
     * 十六进制字符串转字节数组
     */
    private static byte[] hexStringToBytes(String hex) {
        // Null or empty input gives an empty array, not null.
        if (hex == null || hex.isEmpty()) return new byte[0];
        int len = hex.length();
        // Each pair of hex digits makes one byte; "0A1F" has length 4, which gives a 2-byte array.
        byte[] data = new byte[len / 2];
        // With odd length the last step reads past the end, and charAt throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < len; i += 2) {
            // High digit shifted four bits plus low digit: "1F" gives 16 + 15 = 31; "FF" gives
            // 255, which the cast turns into -1.
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
