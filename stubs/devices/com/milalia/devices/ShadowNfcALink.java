/*
 * Robolectric shadow (device stand-in wiring): an NfcA tech's transceive reaches the NfcLockTag
 * (TappableTag) the person tapped, instead of the NFC service.
 */
package com.milalia.devices;

import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcA.class)
public class ShadowNfcALink extends ShadowBasicTagTechnology {
    @RealObject
    private NfcA realNfcA;

    private int timeout;

    @Implementation
    protected void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Implementation
    protected int getTimeout() {
        return timeout;
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return TappableTag.answer(realNfcA.getTag(), data);
    }
}
