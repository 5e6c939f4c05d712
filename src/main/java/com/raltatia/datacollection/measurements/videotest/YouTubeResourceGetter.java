/*
 * Picks stream URLs out of a video-page response by itag for a video test. The constructor turns a
 * quality string into videoPreference. When network-quality evaluation is on and the string is not
 * plain SD or HD, it also sets a video-only preference plus an audioPreference. getResource
 * decodes the response, rebuilds candidate URLs with buildUrl and compares each one's itag from
 * parseItag. It keeps a URL only when a live request to it passes isSuccessfulResponse. A set
 * audioPreference switches the result from one combined URL to separate video and audio URLs.
 */
package com.raltatia.datacollection.measurements.videotest;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.utils.NetworkDetector;
import com.raltatia.datacollection.utils.NetworkUtils;
import com.raltatia.datacollection.utils.Utils;

public class YouTubeResourceGetter extends ResourceGetter {
  /**
   * Never null after construction, because an empty quality sets it directly and setQuality's
   * default branch covers any other string. getResource reads its itag without a null check.
   */
  public YoutubePreference videoPreference;
  /**
   * Stays null unless applyQualityOption runs. Null selects the single-URL path in getResource;
   * non-null selects the separate video and audio path.
   */
  public YoutubePreference audioPreference;

  /**
   * Example: "HD_1080" with evaluation on ends with video itag 137 and audio itag 140. With
   * evaluation off, setQuality's default leaves the combined itag 22 and no audio.
   */
  public YouTubeResourceGetter(@NonNull NetworkDetector networkDetector, @NonNull String videoQuality, boolean isEvaluateNetworkQualityEnabled) {
    super(networkDetector);
    if (TextUtils.isEmpty(videoQuality)) {
      videoPreference = YoutubePreference.HD720_AUDIOVIDEO_MP4;
      return;
    }
    setQuality(videoQuality);
    if ("SD".equals(videoQuality) || "HD".equals(videoQuality)) {
      // Plain SD and HD keep the combined audio-video stream
    } else if (isEvaluateNetworkQualityEnabled) {
      applyQualityOption(videoQuality);
    }
  }


  @Override
  public VideoResource getResource(@NonNull String response) {
    VideoResource videoResource = new EmptyVideoResource();
    if (TextUtils.isEmpty(response)) {
      return videoResource;
    }

    // Splits the decoded response at the start of each stream URL
    final String[] quals = Utils.urlDecode(response, "UTF-8", 3).split("https://r");
    if (audioPreference != null) {
      final int videoItag = videoPreference.getItag();
      final int audioItag = audioPreference.getItag();
      EmptyAudioVideoResource avResource = new EmptyAudioVideoResource();
      videoResource = avResource;
      for (String value : quals) {
        String url = buildUrl(value);
        // matchesItag runs first, so the network request inside isSuccessfulResponse is made only
        // for URLs carrying a wanted itag.
        if (matchesItag(url, videoItag) && isSuccessfulResponse(url)) {
          avResource.setVideoUrl(url);
        } else if (matchesItag(url, audioItag) && isSuccessfulResponse(url)) {
          avResource.setAudioUrl(url);
        }
        if (avResource.isComplete()) {
          break;
        }
      }
    } else {
      final int videoItag = videoPreference.getItag();
      videoResource = new EmptyVideoResource();
      for (String urlRaw : quals) {
        if (!TextUtils.isEmpty(urlRaw)) {
          String url = buildUrl(urlRaw);
          if (matchesItag(url, videoItag) && isSuccessfulResponse(url)) {
            videoResource.setUrl(url);
          }

          if (videoResource.isComplete()) {
            break;
          }
        }
      }
    }
    return videoResource;
  }

  /**
   * Return true if url matches the Itag given
   */
  public final boolean matchesItag(@NonNull String url, int itag) {
    if (TextUtils.isEmpty(url)) {
      return false;
    }

    final int value = parseItag(url);
    return value == itag;
  }

  @VisibleForTesting
  public void setQuality(@NonNull String videoQuality) {
    switch (videoQuality) {
    case "SD":
      videoPreference = YoutubePreference.SD360_AUDIOVIDEO_MP4;
      break;
    case "HD":
    default:
      videoPreference = YoutubePreference.HD720_AUDIOVIDEO_MP4;
      break;
    }
  }

  @VisibleForTesting
  public void applyQualityOption(@NonNull String videoQuality) {
    switch (videoQuality) {
      case "SD_144":
        videoPreference = YoutubePreference.SD144_VIDEO_MP4;
        break;
      case "SD_240":
        videoPreference = YoutubePreference.SD240_VIDEO_MP4;
        break;
      case "SD_360":
        videoPreference = YoutubePreference.SD360_VIDEO_MP4;
        break;
      case "SD_480":
        videoPreference = YoutubePreference.SD480_VIDEO_MP4;
        break;
      case "HD_720":
        videoPreference = YoutubePreference.HD720_VIDEO_MP4;
        break;
      case "HD_1080":
        videoPreference = YoutubePreference.HD1080_VIDEO_MP4;
        break;
      case "HD_1440":
        videoPreference = YoutubePreference.HD1440_VIDEO_MP4;
        break;
      case "HD_2160":
        videoPreference = YoutubePreference.HD4K_VIDEO_WEBM;
        break;
      case "HD_4320":
        videoPreference = YoutubePreference.HD8K_VIDEO_WEBM;
        break;
      default:
        videoPreference = YoutubePreference.HD720_VIDEO_MP4;
        break;
    }
    audioPreference = YoutubePreference.AUDIO_MP4;
  }

  @NonNull
  public final String buildUrl(String urlPart) {
    return !TextUtils.isEmpty(urlPart) ? "https://r" + urlPart.split(";")[0] : "";
  }

  /**
   * Return true if the Response Code is from 200 up to, but not including, 299
   */
  @VisibleForTesting
  public boolean isSuccessfulResponse(String url) {
    int responseCode = NetworkUtils.fetchResponseCode(url);
    return responseCode >= 200 && responseCode < 299;
  }

  /**
   * Returns the itag parameter of a URL, or -1 if it has none.
   */
  @VisibleForTesting
  public int parseItag(String str) {
    if (!TextUtils.isEmpty(str) && str.contains("itag")) {
      try {
        // Takes the text between the first "itag=" and the next '&', so "?itag=137&x=1" gives 137.
        // Text with "itag" but no "itag=", or a non-numeric value, throws and falls through to -1,
        // which matches no preference.
        return Integer.parseInt(str.split("itag=")[1].split("&")[0]);
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
      }
    }
    return -1;
  }

  /**
   * Each constant carries the itag a URL must contain to be chosen. The AUDIOVIDEO values come
   * from setQuality, and the rest come from applyQualityOption.
   */
  public enum YoutubePreference {
    SD360_AUDIOVIDEO_MP4(18),
    HD720_AUDIOVIDEO_MP4(22),
    HD8K_VIDEO_WEBM(272),
    HD4K_VIDEO_WEBM(313),
    HD1440_VIDEO_MP4(264),
    HD1080_VIDEO_MP4(137),
    HD720_VIDEO_MP4(136),
    SD480_VIDEO_MP4(135),
    SD360_VIDEO_MP4(134),
    SD240_VIDEO_MP4(133),
    SD144_VIDEO_MP4(160),
    AUDIO_MP4(140);

    public int itag;

    YoutubePreference(int itag) {
      this.itag = itag;
    }

    public int getItag() {
      return itag;
    }
  }
}
