/*
 * Entry point for building requests.
 */
package com.milalia.blelibrary.request;

import com.milalia.blelibrary.WriteCharacteristicBuilder;

import java.util.UUID;

/**
 * Holds no state, so one factory can serve any number of requests.
 */
public class RequestBuilderFactory {
    public RequestBuilder getChangeMtuBuilder(int mtu) {
        // Service, characteristic and value stay null; only the MTU is carried.
        return new RequestBuilder(RequestType.CHANGE_MTU, null, null, null, mtu, false);
    }

    public RequestBuilder getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        // Value stays null and mtu stays 0; only the UUIDs and the flag are used.
        return new RequestBuilder(RequestType.SET_NOTIFICATION, service, characteristic, null, 0, enable);
    }

    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        return new WriteCharacteristicBuilder(service, characteristic, value);
    }
}
