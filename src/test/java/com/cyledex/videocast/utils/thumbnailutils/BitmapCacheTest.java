/*
 * Checks that BitmapCache builds a thumbnail from a frame of the video and then serves it from
 * disk without touching the video again.
 */
package com.cyledex.videocast.utils.thumbnailutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Native graphics mode gives real pixel storage, so the colour read back at the end reflects the
 * actual decoded image.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapCacheTest {

    @Test
    public void makesTheThumbnailOnceAndKeepsItOnDisk() {
        String video = "/sdcard/Movies/film.mp4";
        // With no metadata or frame registered for the path, no thumbnail can be made, and the
        // result is null.
        assertNull(BitmapCache.GetInstance().getBitmapFromDiskCache(video));

        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        // The duration is 2000 ms, so its midpoint is 1000 ms, registered below as 1000000 µs.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, frame); // the middle frame, in µs
        Bitmap thumbnail = BitmapCache.GetInstance().getBitmapFromDiskCache(video);
        assertNotNull(thumbnail);

        // From the cache folder now: the video gives no frame any more.
        ShadowMediaMetadataRetriever.reset();
        Bitmap cached = BitmapCache.GetInstance().getBitmapFromDiskCache(video);
        // After reset the retriever has no frame for this video, so this width and the red centre
        // pixel can only come from the copy written to disk by the first call.
        assertEquals(thumbnail.getWidth(), cached.getWidth());
        assertEquals(Color.RED, cached.getPixel(cached.getWidth() / 2, cached.getHeight() / 2));
    }
}
