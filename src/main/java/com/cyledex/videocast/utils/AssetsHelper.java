/*
 * Reads and copies files packaged in the app's assets through AssetManager. assetExists probes by
 * opening and closing an asset. getTextFromAsset reads one asset as UTF-8 text. getAssetAppFolder
 * copies an asset folder tree to disk, using copyToDisk for files and recursion for subfolders.
 */
package com.cyledex.videocast.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class AssetsHelper {
    private static final String TAG = "AssetsHelper";

    /**
     * Any IOException, including a missing file, is logged and gives false.
     */
    public static boolean assetExists(Context context, String assetName) {
        try {
            context.getAssets().open(assetName).close();
            return true;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "asset does not exist: " + e);
        } catch (IOException e) {
            Log.w(TAG, "asset does not exist: " + e);
        }
        return false;
    }

    /**
     * Writes to copyTo/path/fileName and overwrites an existing file. The directory must already
     * exist, which getAssetAppFolder ensures. The input stream passed in is closed here as well.
     */
    private static void copyToDisk(String path, String fileName, InputStream stream, String copyTo) throws IOException {
        byte[] buf = new byte[2048];
        int readSize = 0;
        FileOutputStream output = new FileOutputStream(copyTo + "/" + path + "/" + fileName);
        BufferedOutputStream outputStream = new BufferedOutputStream(output, 2048);
        try {
            while (true) {
                readSize = stream.read(buf, 0, 2048);
                if (readSize == -1) {
                    break;
                }
                outputStream.write(buf, 0, readSize);
            }
            outputStream.flush();
        } finally {
            stream.close();
            outputStream.close();
            output.close();
        }
    }

    /**
     * Example: path "web" with entry "css" that cannot be opened as a file makes it recurse into
     * "web/css", which creates copyTo/web/css first.
     */
    public static void getAssetAppFolder(Context context, String path, String copyTo) throws Exception {
        File file = new File(copyTo + "/" + path);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        AssetManager assets = context.getAssets();
        // An empty asset folder still leaves its created directory on disk.
        for (String fileOrFolderName : assets.list(path)) {
            try {
                copyToDisk(path, fileOrFolderName, assets.open(path + "/" + fileOrFolderName), copyTo);
            } catch (FileNotFoundException e) {
                // entry could not be opened as a file, treat it as a sub folder
                getAssetAppFolder(context, path + "/" + fileOrFolderName, copyTo);
            }
        }
    }

    /**
     * A missing or unreadable asset yields an empty string or the text read so far, never null.
     */
    public static String getTextFromAsset(Context context, String fileName) {
        StringBuilder writer = new StringBuilder();
        try (InputStream input = context.getAssets().open(fileName)) {
            char[] buffer = new char[2048];
            Reader reader = new InputStreamReader(input, "UTF-8");
            while (true) {
                int n = reader.read(buffer);
                if (n < 0) {
                    break;
                }
                writer.append(buffer, 0, n);
            }
            // The input stream is closed either way; a failure returns whatever text was read so
            // far.
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + fileName, e);
        }
        return writer.toString();
    }
}
