package com.milalia.mkdelectronickeylib.utils;

import com.milalia.mkdelectronickeylib.entity.HeartEntity;

/**
 * 解析电子钥匙加解密参数：16 字节密钥来自 32 位十六进制 smSecret，算法来自心跳中的加密方式
 * （2 = GM128 即 SM4，其余 = AES128），与 PL56/FL23 安全锁编码一致。钥匙侧用钥匙加密方式，
 * 锁侧（A3）用锁加密方式；缺少或格式错误的 smSecret 得到错误结果。
 */
public class ElectronicKeyCryptoResolver {
    public enum Mode {
        AES128, GM128
    }

    public static class Result {
        private final Mode mode;
        private final byte[] keyBytes;
        private final String errorMessage;

        private Result(Mode mode, byte[] keyBytes, String errorMessage) {
            this.mode = mode;
            this.keyBytes = keyBytes;
            this.errorMessage = errorMessage;
        }

        public static Result success(Mode mode, byte[] keyBytes) {
            return new Result(mode, keyBytes, null);
        }

        public static Result error(String errorMessage) {
            return new Result(null, null, errorMessage);
        }

        public boolean isValid() {
            return errorMessage == null && mode != null && keyBytes != null && keyBytes.length == 16;
        }

        public Mode getMode() {
            return mode;
        }

        public byte[] getKeyBytes() {
            return keyBytes;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /** 钥匙侧：心跳中的钥匙加密方式 + smSecret。 */
    public static Result resolve(HeartEntity heartEntity, String smSecret) {
        return resolveConfigured(heartEntity == null ? 1 : heartEntity.getElectronicKeyEncryptMode(), smSecret);
    }

    /** 锁侧（A3）：心跳中的锁加密方式 + 锁 smSecret。 */
    public static Result resolveLock(HeartEntity heartEntity, String lockSmSecret) {
        return resolveConfigured(heartEntity == null ? 1 : heartEntity.getLockEncryptMode(), lockSmSecret);
    }

    /** 业务侧配置的加密方式（2 = GM128，其余 = AES128）与十六进制密钥。 */
    public static Result resolveConfigured(int mode, String key) {
        if (key == null || key.trim().isEmpty()) {
            return Result.error("缺少smSecret");
        }
        String hex = key.trim();
        if (!hex.matches("[0-9a-fA-F]{32}")) {
            return Result.error("smSecret格式错误，需为32位十六进制");
        }
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            keyBytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return Result.success(mode == 2 ? Mode.GM128 : Mode.AES128, keyBytes);
    }
}
