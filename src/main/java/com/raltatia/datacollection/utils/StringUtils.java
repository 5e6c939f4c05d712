/*
 * Reads text as UTF-8. readFileToString opens a file and passes the stream to readStreamToString,
 * which joins its lines. An open or read failure in readFileToString yields an empty string.
 */
package com.raltatia.datacollection.utils;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class StringUtils {
    public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    public StringUtils() {
    }

    @NonNull
    public static String readFileToString(File file) {
        StringBuilder result = new StringBuilder();
        FileInputStream stream = null;

        try {
            stream = new FileInputStream(file);
            result.append(readStreamToString(stream));
        } catch (FileNotFoundException | SecurityException e) {
            result.setLength(0);
        } catch (IOException e) {
            result.setLength(0);
        } finally {
            FileUtils.closeQuietly(stream);
        }

        return result.toString();
    }

    /**
     * Line terminators are dropped and lines are joined with nothing between them, so "a\nb\r\n"
     * yields "ab". The stream is not closed here; readFileToString closes its own.
     */
    public static String readStreamToString(@NonNull InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, UTF8_CHARSET);
        BufferedReader reader = new BufferedReader(inputStreamReader);

        String line;
        while((line = reader.readLine()) != null) {
            result.append(line);
        }

        return result.toString();
    }
}
