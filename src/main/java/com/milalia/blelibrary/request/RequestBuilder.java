/*
 * Builds a Request of one type.
 */
package com.milalia.blelibrary.request;

import java.util.UUID;

public class RequestBuilder {
    protected final RequestType type;
    protected final UUID service;
    protected final UUID characteristic;
    protected final byte[] value;
    protected final int mtu;
    protected final boolean enable;

    /**
     * Protected, so only subclasses and this package's classes, such as RequestBuilderFactory,
     * create builders.
     */
    protected RequestBuilder(RequestType type, UUID service, UUID characteristic, byte[] value, int mtu, boolean enable) {
        this.type = type;
        this.service = service;
        this.characteristic = characteristic;
        this.value = value;
        this.mtu = mtu;
        this.enable = enable;
    }

    public Request build() {
        // Write options are always null here; only WriteCharacteristicBuilder supplies them.
        return new Request(type, service, characteristic, value, mtu, enable, null);
    }
}
