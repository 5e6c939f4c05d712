package com.raltatia.datacollection.measurements.videotest;

import android.text.TextUtils;

import com.raltatia.datacollection.utils.NetworkDetector;
import com.raltatia.datacollection.utils.NetworkUtils;

public class FacebookResourceGetter extends ResourceGetter {

    public FacebookVideoPreferences preferences;

    public FacebookResourceGetter(NetworkDetector networkDetector, String quality) {
        super(networkDetector);

        // Any value other than "SD", including unknown ones, selects HD. A null quality throws
        // NullPointerException in the string switch.
        switch (quality) {
            case "SD":
                preferences = FacebookVideoPreferences.SD;
                break;
            case "HD":
            default:
                preferences = FacebookVideoPreferences.HD;
                break;
        }
    }

    /**
     * Extracts the video source URL that follows the preferred quality marker in the page content.
     */
    @Override
    public VideoResource parseResource(String content) {
        VideoResource videoResource = new EmptyVideoResource();
        if (TextUtils.isEmpty(content)) return videoResource;

        String pattern = preferences.getPattern();

        if (!content.contains(pattern)) {
            return videoResource;
        }

        // split takes a regex, but the patterns hold only ':' and '"', so they match literally.
        // Index 1 is the text after the first marker. For example, hd_src:"U",x gives split[1] =
        // U",x and then urlSplit[0] = U.
        String[] split = content.split(pattern);
        if (split.length <= 1 || split[1] == null) {
            return videoResource;
        }

        String[] urlSplit = split[1].split("\"");
        if (urlSplit.length <= 0 || urlSplit[0] == null) {
            return videoResource;
        }

        String parsedUrl = urlSplit[0];
        // The URL is kept only when the status check returns 200 to 298. Otherwise the empty
        // resource is returned.
        final int responseCode = NetworkUtils.fetchResponseCode(parsedUrl);
        if (responseCode >= 200 && responseCode < 299) {
            videoResource.setUrl(parsedUrl);
        }

        return videoResource;
    }

    public enum FacebookVideoPreferences {
        SD("sd_src:\""),
        HD("hd_src:\"");

        public String pattern;

        FacebookVideoPreferences(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return pattern;
        }
    }
}
