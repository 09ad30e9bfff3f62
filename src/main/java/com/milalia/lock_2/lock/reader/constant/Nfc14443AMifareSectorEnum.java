/*
 * The MIFARE key side a reader password check uses: SECTOR_A (key A) or SECTOR_B (key B).
 */
package com.milalia.lock_2.lock.reader.constant;

public enum Nfc14443AMifareSectorEnum {
    SECTOR_A, SECTOR_B
}
