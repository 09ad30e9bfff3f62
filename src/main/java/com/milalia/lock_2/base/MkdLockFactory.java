/*
 * Single shared factory that builds a new lock implementation for a requested transport and
 * remembers the last transport asked for.
 */
package com.milalia.lock_2.base;

import com.milalia.lock_2.base.impl.MkdBleLockImpl;
import com.milalia.lock_2.base.impl.MkdNfcLockImpl;
import com.milalia.lock_2.base.impl.MkdReaderLockImpl;
import com.milalia.lock_2.base.impl.MkdUsbLockImpl;
import com.milalia.lock_2.constant.MkdLockTypeEnum;

public class MkdLockFactory {
    /**
     * Holds NFC until create is first called, then the type from the most recent create call,
     * although each returned lock is independent of it.
     */
    private MkdLockTypeEnum mkdLockTypeEnum;
    private MkdLockFactory(){
        mkdLockTypeEnum = MkdLockTypeEnum.MKD_LOCK_TYPE_NFC;
    }
    /**
     * The holder class loads only on the first call, so the instance is created lazily and exactly
     * once, guarded by class initialization.
     */
    public static MkdLockFactory getInstance() {
        return MkdLockFactoryHolder.INSTANCE;
    }

    public MkdLockTypeEnum getMkdLockTypeEnum() {
        return mkdLockTypeEnum;
    }

    private static class MkdLockFactoryHolder{
        private static final MkdLockFactory INSTANCE = new MkdLockFactory();
    }
    /**
     * Returns a fresh instance on every call and never a cached one. The type is stored before the
     * switch, so a null type leaves the field null and the switch then throws a
     * NullPointerException. Any enum constant not listed falls back to NFC.
     */
    public MKdBaseLock create(MkdLockTypeEnum type){
        mkdLockTypeEnum = type;
        MKdBaseLock  mkdBaseLock = null;
        switch (type){
            case MKD_LOCK_TYPE_NFC:
                mkdBaseLock = new MkdNfcLockImpl();
                break;
            case MKD_LOCK_TYPE_READER:
                mkdBaseLock = new MkdReaderLockImpl();
                break;
            case MKD_LOCK_TYPE_BLE:
                mkdBaseLock = new MkdBleLockImpl();
                break;
            case MKD_LOCK_TYPE_USB:
                mkdBaseLock = new MkdUsbLockImpl();
                break;
            default:
                mkdBaseLock = new MkdNfcLockImpl();
        }
        return mkdBaseLock;
    }
}
