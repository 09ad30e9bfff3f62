/*
 * Builds a characteristic write; without options the defaults of WriteOptions apply.
 */
package com.milalia.blelibrary;

import com.milalia.blelibrary.request.Request;
import com.milalia.blelibrary.request.RequestBuilder;
import com.milalia.blelibrary.request.RequestType;

import java.util.UUID;

public class WriteCharacteristicBuilder extends RequestBuilder {
    /**
     * Used unless setWriteOptions is called: 20-byte packages, waiting for each write result,
     * default write type and no delays.
     */
    private WriteOptions writeOptions = new WriteOptions.Builder().build();

    public WriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        // The MTU of 0 and the enable flag of false are placeholders, since neither is used by a
        // write.
        super(RequestType.WRITE_CHARACTERISTIC, service, characteristic, value, 0, false);
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions writeOptions) {
        this.writeOptions = writeOptions;
        return this;
    }

    @Override
    public Request build() {
        // Unlike the base build(), this one passes writeOptions. After setWriteOptions(null) the
        // request carries null options.
        return new Request(type, service, characteristic, value, mtu, enable, writeOptions);
    }
}
