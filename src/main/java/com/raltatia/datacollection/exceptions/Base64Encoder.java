/*
 * Implements Encoder with Android Base64 in NO_WRAP mode, so encoded text has no line breaks.
 */
package com.raltatia.datacollection.exceptions;

import android.util.Base64;

public class Base64Encoder implements Encoder {

    @Override
    public String encode(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    @Override
    public byte[] decode(String input) {
        return Base64.decode(input, Base64.NO_WRAP);
    }
}
