/*
 * Sets up a resource video measurement that uses a YouTube resource getter. It passes the parent a
 * URL template with a single %s placeholder, and reports its own measurement type and test name.
 */
package com.raltatia.datacollection.measurements;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.videotest.ResourceGetter;
import com.raltatia.datacollection.measurements.videotest.YouTubeResourceGetter;
import com.raltatia.datacollection.utils.NetworkDetector;

public class CoreYoutubeExoPlayerVideoMeasurement extends CoreResourceVideoMeasurement {

    public CoreYoutubeExoPlayerVideoMeasurement() {
        super("https://www.youtube.com/get_video_info?video_id=%s");
    }

    @NonNull
    @Override
    public ResourceGetter createResourceGetter(@NonNull String url) {
        // A fresh NetworkDetector is built on each call from the static SDK context, which must
        // already be set when this runs.
        NetworkDetector networkDetector = new NetworkDetector(RaltaTiaNdcSdk.context);
        return new YouTubeResourceGetter(networkDetector, url, true);
    }

    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public String getTestName() {
        // The test name is a fixed label, separate from the measurement type returned above.
        return "YOUTUBE";
    }
}
