/*
 * Looks up the playable resource through a ResourceGetter before handing it to the parent's
 * playback. playResource creates a getter for the URL and requests the resource. Its listener
 * plays a ready resource and re-requests after a failure, up to a limit. Past that limit it plays
 * an EmptyVideoResource instead. retryCount is reset to zero whenever playback is handed off.
 */
package com.raltatia.datacollection.measurements;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.videotest.EmptyVideoResource;
import com.raltatia.datacollection.measurements.videotest.ResourceGetter;
import com.raltatia.datacollection.measurements.videotest.ResourceGetterListener;
import com.raltatia.datacollection.measurements.videotest.VideoResource;

/**
 * A video measurement that first obtains the video resource through a ResourceGetter before playing it back
 */
public abstract class CoreResourceVideoMeasurement extends CorePlayerVideoMeasurement {

    public final String videoId;
    public transient ResourceGetter resourceGetter;
    public int retryCount;

    public CoreResourceVideoMeasurement(@NonNull final String videoId) {

        this.videoId = videoId;
    }

    @NonNull
    public abstract ResourceGetter createResourceGetter(@NonNull String videoUrl);

    @Override
    public void playResource(@NonNull final VideoResource videoResource, @NonNull final String videoUrl) {

        resourceGetter = createResourceGetter(videoUrl);

        ResourceGetterListener listener = new ResourceGetterListener() {

            @Override
            public void onResourceFailed() {

                // After too many retries, play back an empty resource instead
                if (retryCount > 20) {
                    // Calling the parent's playResource plays directly, without going back into
                    // this override's lookup.
                    CoreResourceVideoMeasurement.super.playResource(new EmptyVideoResource(), videoUrl);
                    retryCount = 0;
                } else {
                    retryCount++;
                    // The same listener is passed again, so every retry updates the one shared
                    // counter.
                    resourceGetter.getResource(videoResource.getResourceId(), videoId, this);
                }

            }

            @Override
            public void onResourceReady(VideoResource newVideoResource) {

                CoreResourceVideoMeasurement.super.playResource(newVideoResource, videoUrl);
                retryCount = 0;
            }
        };

        resourceGetter.getResource(videoResource.getResourceId(), videoId, listener);
    }
}
