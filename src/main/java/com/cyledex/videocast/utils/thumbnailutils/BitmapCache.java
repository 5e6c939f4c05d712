package com.cyledex.videocast.utils.thumbnailutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.cyledex.videocast.VideoCastApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Video thumbnails kept in the app's cache folder, one PNG per video path.
 */
public class BitmapCache {

    private static final String TAG = "BitmapCache";
    private static BitmapCache instance;

    public static synchronized BitmapCache GetInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Returns the cached thumbnail, making it from the video when absent; null when the video gives
     * none.
     */
    public Bitmap getBitmapFromDiskCache(String videoPath) {
        File file = new File(new File(VideoCastApplication.getAppContext().getCacheDir(), "thumbnails"),
                UUID.nameUUIDFromBytes(videoPath.getBytes()) + ".png");
        if (file.isFile()) {
            return BitmapFactory.decodeFile(file.getPath());
        }
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.w(TAG, "cannot cache the thumbnail of " + videoPath, e);
            }
        }
        return thumbnail;
    }
}
