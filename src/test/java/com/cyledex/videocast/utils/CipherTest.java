/*
 * Checks that Cipher shifts only letters, wraps within the alphabet and keeps case.
 */
package com.cyledex.videocast.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CipherTest {

    @Test
    public void shiftsLettersOnlyAndDecodeUndoesEncode() {
        // A shifted by 1 gives B, z wraps to a, and '-' and '9' pass unchanged.
        assertEquals("Bca-9", Cipher.encode("Abz-9", 1));
        // A negative shift wraps backwards: a minus 3 gives x.
        assertEquals("xyZ", Cipher.encode("abC", -3));
        // s is letter 18, and 18 + 21 = 39, which is 13 mod 26, giving n.
        String payload = Cipher.encode("sku_videocast_pro221", 21);
        assertEquals("nfp_qdyzjxvno_kmj221", payload);
        assertEquals("sku_videocast_pro221", Cipher.decode(payload, 21));
    }
}
