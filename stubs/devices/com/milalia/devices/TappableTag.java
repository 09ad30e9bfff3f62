/*
 * Stand-in for an NFC tag the person holds to the phone (NfcV or NfcA): tap() gives the discovery
 * intent Android delivers, takeAway() loses the tag; while it is in the field, the tech shadows
 * route each transceive to the tag's respond().
 */
package com.milalia.devices;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TappableTag {
    private static final Map<String, TappableTag> IN_FIELD = new ConcurrentHashMap<>();

    public final byte[] uid;
    public final boolean nfcV;
    private volatile boolean present;

    protected TappableTag(byte[] uid, boolean nfcV) {
        this.uid = uid;
        this.nfcV = nfcV;
    }

    /** The person holds the phone to the tag: the discovery intent Android delivers. */
    public Intent tap() {
        present = true;
        Bundle extras = new Bundle();
        if (nfcV) {
            extras.putByte("respflags", (byte) 0);
            extras.putByte("dsfid", (byte) 0);
        } else {
            extras.putShort("sak", (short) 0);
            extras.putByteArray("atqa", new byte[]{0x44, 0x00});
        }
        Tag tag = Tag.createMockTag(uid, new int[]{nfcV ? TagTechnology.NFC_V : TagTechnology.NFC_A},
                new Bundle[]{extras}, 0L);
        IN_FIELD.put(Arrays.toString(uid), this);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, uid);
    }

    /** The phone is taken away from the tag. */
    public void takeAway() {
        present = false;
    }

    static byte[] answer(Tag tag, byte[] command) throws IOException {
        TappableTag device = IN_FIELD.get(Arrays.toString(tag.getId()));
        if (device == null || !device.present) {
            throw new IOException("Tag was lost.");
        }
        synchronized (device) {
            return device.respond(command);
        }
    }

    /** The tag's answer to one command. */
    protected abstract byte[] respond(byte[] command);
}
