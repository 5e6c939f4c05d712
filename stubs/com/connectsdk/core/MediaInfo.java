/*
 * Stand-in for ConnectSDK's MediaInfo (ConnectSDK is not served by any registry): the media a
 * device is asked to play. The stand-in TV plays the URL whatever its type and shows
 * no description or icon, so it keeps only the URL and title.
 */
package com.connectsdk.core;

public class MediaInfo {

    private final String url;
    private final String title;

    private MediaInfo(Builder builder) {
        url = builder.url;
        title = builder.title;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public static class Builder {
        private final String url;
        private String title;

        public Builder(String url, String mimeType) {
            this.url = url;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Description, icon and mime type are dropped in this stub; ConnectSDK's MediaInfo keeps
         * them.
         */
        public Builder setDescription(String description) {
            return this;
        }

        public Builder setIcon(String iconUrl) {
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
