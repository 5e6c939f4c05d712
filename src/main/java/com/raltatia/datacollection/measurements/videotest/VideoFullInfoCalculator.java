/*
 * Derives summary values for a video measurement from its raw VideoMeasurementInfo: scaled times,
 * a download rate, and small integer codes for codec, profile and resolution. Every field falls
 * back to -1 when its input is missing, out of range or not recognised. calculate runs computeInfo
 * and also stores the result back on the info object it was given.
 */
package com.raltatia.datacollection.measurements.videotest;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

public class VideoFullInfoCalculator {

    public static VideoFullInfoCalculator instance;

    @NonNull
    @VisibleForTesting
    public VideoFullInfo computeInfo(@NonNull VideoMeasurementInfo info) {
        VideoFullInfo videoInfo = new VideoFullInfo();

        // Startup and preparation delays are summed and divided by 1000, e.g. 1500 + 500 gives
        // 2.0; a zero sum gives 0, and only a negative sum gives -1.
        double delay = info.getStartupDelay() + info.getPreparationDelay();
        videoInfo.setStartupTime(delay >= 0 ? delay / 1000 : -1);

        double mediaDuration = info.getMediaDuration();
        // Bytes downloaded divided by media duration, e.g. 5000000 over 10000 gives 500.0; a zero
        // or negative duration gives -1 instead of dividing.
        double downloadedMb = (mediaDuration > 0) ? info.getBytesDownloaded() / mediaDuration : -1;
        videoInfo.setDownloadRate(downloadedMb);

        double timeToStartupBuffer = info.getMediaDuration();
        videoInfo.setDurationSeconds(timeToStartupBuffer > 0 ? timeToStartupBuffer / 1000 : -1);

        double timeToRebufferEnd = info.getRebufferingTime();
        videoInfo.setRebufferingTimeSeconds(timeToRebufferEnd > 0 ? timeToRebufferEnd / 1000 : -1);

        int codec = -1;
        String codecId = info.getCodec();
        // Matching is by substring on the upper-cased id in the order shown, so the first hit
        // wins: an id holding both MP4 and H264 maps to 4, and one matching none stays -1.
        if (!TextUtils.isEmpty(codecId)) {
            codecId = codecId.toUpperCase();

            if (codecId.contains("H263")) {
                codec = 3;
            } else if (codecId.contains("HEVC")) {
                codec = 1;
            } else if (codecId.contains("MP4")) {
                codec = 4;
            } else if (codecId.contains("VP9")) {
                codec = 2;
            } else if (codecId.contains("H264")) {
                codec = 0;
            }
        }
        videoInfo.setCodecType(codec);

        int profile = -1;
        String mimeType = info.getMimeType();
        if (!TextUtils.isEmpty(mimeType)) {

            int profileId = info.getProfile();
            int codecIndex = -1;

            // The MIME type picks a codec slot; an unlisted type leaves codecIndex at -1, which no
            // case below matches, so profile stays -1.
            switch (mimeType) {
                case "video/avc":
                    codecIndex = 2;
                    break;
                case "video/hevc":
                    codecIndex = 3;
                    break;
                case "video/mp4v-es":
                    codecIndex = 4;
                    break;
                case "video/x-vnd.on2.vp8":
                    codecIndex = 0;
                    break;
                case "video/x-vnd.on2.vp9":
                    codecIndex = 1;
                    break;
                case "video/3gpp":
                    codecIndex = 5;
                    break;
            }

            switch (codecIndex) {
                case 0:
                    profile = (profileId != 1) ? -1 : 1;
                    break;
                case 1:
                    profile = 2;
                    break;
                case 2:
                    // For video/avc, profileId 1 gives 0, 2 gives 1, and anything else, say 8,
                    // gives 2.
                    switch (profileId) {
                        case 1:
                            profile = 0;
                            break;
                        case 2:
                            profile = 1;
                            break;
                        default:
                            profile = 2;
                            break;
                    }
                    break;
                case 3:
                    profile = 1;
                    break;
                // Slots 4 and 5 set a profile only for one profileId each (8 and 1 respectively);
                // any other id keeps -1.
                case 4:
                    if (profileId == 8) {
                        profile = 1;
                    }
                    break;
                case 5:
                    if (profileId == 1) {
                        profile = 0;
                    }
                    break;
            }
        }

        videoInfo.setProfileType(profile);

        int levels = -1;
        int resolutionId = info.getResolution();
        // Out-of-range values clamp, below 360 to 0 and above 3840 to 5; inside that range only
        // the listed values map, so 540 or 1440 leave -1, as does zero or a negative value.
        if (resolutionId > 0) {
            if (resolutionId < 360) {
                levels = 0;
            } else if (resolutionId > 3840) {
                levels = 5;
            } else {
                switch (resolutionId) {
                    case 360:
                        levels = 0;
                        break;
                    case 480:
                        levels = 1;
                        break;
                    case 720:
                        levels = 2;
                        break;
                    case 1080:
                        levels = 3;
                        break;
                    case 2048:
                        levels = 4;
                        break;
                    case 3840:
                        levels = 5;
                        break;
                }
            }
        }

        videoInfo.setResolutionType(levels);

        return videoInfo;
    }

    @NonNull
    public VideoFullInfo calculate(@NonNull VideoMeasurementInfo info) {
        VideoFullInfo videoInfo = computeInfo(info);
        info.setFullInfo(videoInfo);

        return videoInfo;
    }
}
