/*
 * Lock access channels, each mapped by getType to an integer code from 1 to 5. Each code is one
 * higher than the ordinal, e.g. MKD_LOCK_TYPE_BLE gives 3 with ordinal 2.
 */
package com.milalia.lock_2.constant;

public enum MkdLockTypeEnum {

    MKD_LOCK_TYPE_NFC(1),
    MKD_LOCK_TYPE_READER(2),
    MKD_LOCK_TYPE_BLE(3),
    MKD_LOCK_TYPE_USB(4) ,
    MKD_LOCK_TYPE_ELECTRONIC_KEY(5);

    private int type;

    MkdLockTypeEnum(int type){
        this.type=type;
    }

    public int getType(){
        return type;
    }
}
