/*
 * Robolectric shadow (device stand-in wiring): an NfcV tech's transceive reaches the NfcLockTag
 * (TappableTag) the person tapped, instead of the NFC service.
 */
package com.milalia.devices;

import android.nfc.tech.NfcV;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcV.class)
public class ShadowNfcVLink extends ShadowBasicTagTechnology {
    @RealObject
    private NfcV realNfcV;

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        return TappableTag.answer(realNfcV.getTag(), data);
    }
}
