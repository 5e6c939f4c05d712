/*
 * Shifts letters around the alphabet by an offset, keeping case. decode undoes encode by shifting
 * the rest of the way around the alphabet.
 */
package com.cyledex.videocast.utils;

public class Cipher {
    /**
     * Example: encode with offset 3 turns 'A' into 'D'. decode with 3 calls encode with 23, and
     * 'D' plus 23 wraps back to 'A'.
     */
    public static String decode(String enc, int offset) {
        return encode(enc, 26 - offset);
    }

    // Caesar shift of letters by the given offset, other characters are kept
    public static String encode(String enc, int offset) {
        // Java's % keeps the sign, so this maps any offset into 26..51 and keeps the sum positive.
        // Example: -3 gives -3 + 26 = 23, and 3 gives 29.
        offset = (offset % 26) + 26;
        StringBuilder encoded = new StringBuilder();
        for (char i : enc.toCharArray()) {
            if (Character.isLetter(i)) {
                if (Character.isUpperCase(i)) {
                    // Example with offset 3, normalized to 29: 'Y' is 24, and (24 + 29) % 26 = 1,
                    // so the result is 'B'.
                    encoded.append((char) ((((i - 65) + offset) % 26) + 65));
                } else {
                    encoded.append((char) ((((i - 97) + offset) % 26) + 97));
                }
            } else {
                encoded.append(i);
            }
        }
        return encoded.toString();
    }
}
