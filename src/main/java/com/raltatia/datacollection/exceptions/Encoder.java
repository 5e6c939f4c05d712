/*
 * Converts between raw bytes and their text form; Base64Encoder implements it.
 */
package com.raltatia.datacollection.exceptions;

public interface Encoder {

    String encode(byte[] input);
    byte[] decode(String input);
}
