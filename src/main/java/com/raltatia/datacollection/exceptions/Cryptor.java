/*
 * Provides AES key generation plus AES/CBC/PKCS7 encryption and decryption of byte arrays.
 * decryptString joins these to MasterKey: it decodes the master key through the shared Encoder,
 * decodes the input text, then decrypts. decrypt expects the first 16 bytes of its input to be the
 * IV and the rest to be ciphertext. encrypt writes 16 random bytes followed by the message into
 * one buffer and encrypts the whole buffer, and the cipher picks its own IV from the supplied
 * SecureRandom.
 */
package com.raltatia.datacollection.exceptions;

import androidx.annotation.VisibleForTesting;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public Encoder encoder;

    public Cryptor(Encoder encoder) {
        this.encoder = encoder;
    }

    /**
     * Decrypt the given value using the master key.
     *
     * @param value, a String encoded in base64.
     * @return the decrypted original String.
     */
    @VisibleForTesting
    public String decryptString(String value) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {

        MasterKey masterkey = new MasterKey(encoder);
        // The master key string is itself in encoded text form and is decoded here to the raw AES
        // key bytes.
        byte[] keyToDecrypt = encoder.decode(masterkey.getMasterKey());

        byte[] decrypted = decrypt(keyToDecrypt, encoder.decode(value));

        // The decrypted bytes become a String using the platform default charset.
        return new String(decrypted);
    }

    public byte[] generateKey() throws NoSuchAlgorithmException {
        SecureRandom sr = new SecureRandom();
        KeyGenerator kg = KeyGenerator.getInstance("AES");
        // A 256-bit key, so the returned array is 32 bytes.
        kg.init(256, sr);

        return kg.generateKey().getEncoded();
    }

    public byte[] decrypt(byte[] key, byte[] cipherMessage) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException,
            InvalidAlgorithmParameterException, BadPaddingException, IllegalBlockSizeException {

        // An input shorter than 16 bytes makes the second copyOfRange throw
        // IllegalArgumentException, because its start then exceeds its end.
        byte[] iv = Arrays.copyOfRange(cipherMessage, 0, 16);
        byte[] originalCipherMesssage = Arrays.copyOfRange(cipherMessage, 16, cipherMessage.length);

        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        // AES needs a 16, 24 or 32 byte key; any other length fails at cipher.init with
        // InvalidKeyException.
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        return cipher.doFinal(originalCipherMesssage);
    }

    public byte[] encrypt(byte[] key, byte[] message) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {

        SecureRandom random = new SecureRandom();

        byte[] iv = new byte[16];
        random.nextBytes(iv);

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES/CBC/PKCS7Padding");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, random);

        // For example, a 5-byte message becomes a 21-byte buffer, which PKCS7 pads to 32 bytes of
        // output.
        byte[] prefixToMessage = new byte[iv.length + message.length];
        System.arraycopy(iv, 0, prefixToMessage, 0, iv.length);
        System.arraycopy(message, 0, prefixToMessage, iv.length, message.length);

        byte[] output = cipher.doFinal(prefixToMessage);

        return output;
    }
}
