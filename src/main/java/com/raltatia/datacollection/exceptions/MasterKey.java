/*
 * Produces the master key string by decoding a fixed embedded value through the Encoder and
 * combining its bytes pairwise with XOR.
 */
package com.raltatia.datacollection.exceptions;

import androidx.annotation.VisibleForTesting;

public class MasterKey {

    public Encoder encoder;

    public MasterKey(Encoder encoder) {
        this.encoder = encoder;
    }

    public String getMasterKey() {
        String id = "j70UUkwW+JEfWjpZJRWun8WQxLBoXVAR67p+D5zddDDJnK7qE0RlUbiJ079tWcKEqN39xeKw9Zmq+k8svN97Og==";
        return xorDecode(id);
    }

    @VisibleForTesting
    public String xorDecode(String value) {
        // Splits the decoded bytes into even-index and odd-index halves.
        byte[] k = encoder.decode(value);
        byte[] evens = new byte[k.length / 2];
        byte[] odds = new byte[k.length / 2];

        for (int i = 0; i < k.length / 2; i++) {
            evens[i] = k[2 * i];
            odds[i] = k[2 * i + 1];
        }
        byte[] result = new byte[0];

        // Each even byte is XORed with the odd byte at the same position, so bytes [a, b, c, d]
        // give [a^b, c^d]. An odd trailing byte is ignored, and fewer than two bytes give an empty
        // string.
        if (evens.length != 0 && odds.length != 0 && odds.length <= evens.length) {
            result = new byte[evens.length];
            for (int i = 0; i < evens.length; i++) {
                result[i] = (byte) (evens[i] ^ (odds[i % odds.length]));
            }
        }

        // Converted with the platform default charset.
        String decodedString = new String(result);

        return decodedString;
    }
}
