/*
 * The NfcA lock's authentication answer: the 48-bit mix of the tag's random number with the two
 * parts of the auth code (random XOR code part 1 XOR code part 2, rotated left by 7 bits).
 */
package com.ixlatix.locksdk.Utils;

public class PrintCipher {
    private static final long MASK_48 = 0xFFFFFFFFFFFFL;

    public static long decrypt(long random, long codePart1, long codePart2) {
        long mixed = (random ^ codePart1 ^ codePart2) & MASK_48;
        return ((mixed << 7) | (mixed >>> 41)) & MASK_48;
    }
}
