/*
 * Text helpers.
 */
package com.ixlatix.locksdk.Utils;

/**
 * Returns true when the text is null or has no characters, so callers can treat both cases alike.
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
