/*
 * Maps an ElectronicKeyType to a shared protocol singleton, so callers asking for the same family
 * get the same instance.
 */
package com.milalia.mkdelectronickeylib.protocol;

import com.milalia.mkdelectronickeylib.entity.ElectronicKeyType;

/**
 * Creates a product-family protocol implementation for the given key type.
 */
public final class ElectronicKeyProtocolFactory {

    private ElectronicKeyProtocolFactory() {
    }

    public static ElectronicKeyProtocol create(ElectronicKeyType keyType) {
        // A null type falls back to Ky53EProtocol, as does any unlisted type in the switch, so
        // this never returns null. For example, KY53N gives Ky53NProtocol.
        if (keyType == null) {
            return Ky53EProtocol.INSTANCE;
        }
        switch (keyType) {
            case KY53E:
                return Ky53EProtocol.INSTANCE;
            case KY53N:
                return Ky53NProtocol.INSTANCE;
            default:
                return Ky53EProtocol.INSTANCE;
        }
    }
}
