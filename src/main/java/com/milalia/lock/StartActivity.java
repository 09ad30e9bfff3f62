/*
 * Serves as the launch activity and captures the tag from NFC discovery intents. It converts the
 * tag ID to hex and stores it in PendingNfcTagStore for later consumption. On a cold start,
 * onCreate records the tag and then lets PandoraEntry continue. If the activity receives a new
 * intent, onNewIntent records any tag, relaunches the intent into PandoraEntryActivity and
 * finishes itself.
 */
package com.milalia.lock;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import io.dcloud.PandoraEntry;
import io.dcloud.PandoraEntryActivity;

public class StartActivity extends PandoraEntry {
    private static final String LOG_TAG = "StartActivityNfc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the tag is already stored when the base entry logic
        // starts.
        handleNfcIntent(getIntent());
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that first started
        // the activity.
        setIntent(intent);
        handleNfcIntent(intent);
        // Every new intent is forwarded, whether or not it carried a tag.
        forwardToMainActivity(intent);
    }

    private void handleNfcIntent(Intent intent) {
        // Ordinary launches leave any pending tag untouched.
        if (intent == null || !isNfcAction(intent.getAction())) {
            return;
        }

        String action = intent.getAction();
        try {
            Tag tag = getTag(intent);
            byte[] tagIdBytes = tag == null ? null : tag.getId();
            // A missing tag or an empty ID stores nothing.
            if (tagIdBytes == null || tagIdBytes.length == 0) {
                Log.w(LOG_TAG, "discarded action=" + action + " reason=empty-tag-or-id");
                return;
            }

            String rawTagId = bytesToHex(tagIdBytes);
            boolean isNfcV = hasTech(tag, NfcV.class.getName());
            // NfcV IDs are byte-reversed. For example, bytes E0 04 01 give raw "E00401" and stored
            // "0104E0". All other tags keep the raw order.
            String tagId = isNfcV ? bytesToHexReversed(tagIdBytes) : rawTagId;
            long discoveredAt = System.currentTimeMillis();
            long discoveredElapsedRealtime = SystemClock.elapsedRealtime();
            // Replaces any earlier tag that has not been consumed.
            long sequence = PendingNfcTagStore.offer(
                    tagId,
                    rawTagId,
                    isNfcV,
                    action,
                    discoveredAt,
                    discoveredElapsedRealtime
            );
            Log.i(
                    LOG_TAG,
                    "stored sequence=" + sequence
                            + " action=" + action
                            + " activity=" + getClass().getName()
                            + " activityHash=" + hashCode()
                            + " isNfcV=" + isNfcV
                            + " discoveredAt=" + discoveredAt
                            + " discoveredElapsedRealtime=" + discoveredElapsedRealtime
            );
        } catch (RuntimeException e) {
            // A RuntimeException from reading the intent is logged and swallowed, so launch
            // continues and nothing is stored.
            Log.e(LOG_TAG, "discarded action=" + action + " reason=invalid-nfc-intent", e);
        }
    }

    private void forwardToMainActivity(Intent intent) {
        if (intent == null) {
            return;
        }
        // The copy keeps the original action and extras, including the tag.
        Intent forwardIntent = new Intent(intent);
        forwardIntent.putExtra(
                "short_cut_class_name",
                PandoraEntry.class.getName()
        );
        forwardIntent.setClass(this, PandoraEntryActivity.class);
        startActivity(forwardIntent);
        // Zero animation resources turn off the transition, so the hop between activities is not
        // visible.
        overridePendingTransition(0, 0);
        // Finishing keeps this relay activity off the back stack.
        finish();
    }

    private static boolean isNfcAction(String action) {
        return NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action);
    }

    private static Tag getTag(Intent intent) {
        // API 33 added the typed getParcelableExtra overload. Older releases use the deprecated
        // untyped form.
        if (Build.VERSION.SDK_INT >= 33) {
            return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag.class);
        }
        return getLegacyTag(intent);
    }

    @SuppressWarnings("deprecation")
    private static Tag getLegacyTag(Intent intent) {
        return intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }

    private static boolean hasTech(Tag tag, String techClassName) {
        // Tech entries are fully qualified class names such as "android.nfc.tech.NfcV", which is
        // why the caller passes getName().
        String[] techList = tag.getTechList();
        if (techList == null) {
            return false;
        }
        for (String tech : techList) {
            if (techClassName.equals(tech)) {
                return true;
            }
        }
        return false;
    }

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Converts a byte array to a hexadecimal String
     *
     * @param bytes byte array
     * @return hex String
     */
    public static String bytesToHex(byte[] bytes) {
        // Produces two uppercase characters per byte. For example, byte -1 masks to 255 and gives
        // "FF", and 0x0A gives "0A". An empty array gives "".
        char[] hexChars = new char[bytes.length * 2];
        for (int offset = 0; offset < bytes.length; offset++) {
            int value = bytes[offset] & 0xFF;
            hexChars[offset * 2] = HEX_ARRAY[value >>> 4];
            hexChars[offset * 2 + 1] = HEX_ARRAY[value & 0x0F];
        }
        return new String(hexChars);
    }

    private static String bytesToHexReversed(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int offset = 0; offset < bytes.length; offset++) {
            // Reads bytes from the end so the hex output runs last byte first.
            int value = bytes[bytes.length - 1 - offset] & 0xFF;
            hexChars[offset * 2] = HEX_ARRAY[value >>> 4];
            hexChars[offset * 2 + 1] = HEX_ARRAY[value & 0x0F];
        }
        return new String(hexChars);
    }
}
