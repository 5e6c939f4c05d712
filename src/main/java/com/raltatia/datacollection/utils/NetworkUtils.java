/*
 * Probes a URL with a HEAD request and reports only the HTTP status, with -1 standing for an
 * invalid URL or any failure. Separately, signs bytes with HMAC-SHA256 under a hex-encoded key and
 * returns the MAC as hex text, or an empty string when the algorithm or key is rejected.
 */
package com.raltatia.datacollection.utils;

import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.ByteString;

public class NetworkUtils {
    private static final int TIMEOUT_MS = 1000;
    private static final char[] HEX_CODE = "0123456789ABCDEF".toCharArray();

    /**
     * Connect and read are each capped at TIMEOUT_MS (1 s), so an unreachable host returns -1
     * quickly. getResponseCode can itself give -1 when the reply is not valid HTTP.
     */
    public static int fetchResponseCode(String url) {
        if (!URLUtil.isValidUrl(url)) {
            return -1;
        }
        HttpURLConnection connection = null;
        int responseCode;

        try {
            TrafficStatTagger.SingletonHolder.instance.tagThread(Thread.currentThread());
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("HEAD");
            responseCode = connection.getResponseCode();
        } catch (IOException | RuntimeException e) {
            return -1;
        } finally {
            TrafficStatTagger.SingletonHolder.instance.untagThread(Thread.currentThread());
            if (connection != null) {
                connection.disconnect();
            }
        }

        return responseCode;
    }

    public static String hmacSha256Hex(byte[] input, String key) {
        try {
            Mac instance = Mac.getInstance("HmacSHA256");
            // The key is parsed as hex, so "0a1b" becomes the two bytes 0x0a and 0x1b, not four
            // ASCII characters.
            byte[] signingKey = ByteString.decodeHex(key).toByteArray();
            instance.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            char[] hashedBytes = Utils.bytesToHex(instance.doFinal(input));
            return new String(hashedBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            return "";
        }
    }
}
