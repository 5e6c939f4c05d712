/*
 * Fetches a video page over HTTP with OkHttp and hands the body text to a subclass's
 * parseResource, which turns it into a VideoResource. fetchAndNotify runs the blocking fetch on
 * the calling thread and then reports success or failure to a listener under a shared lock.
 * Requests that are skipped, or that fail with an IOException or IllegalStateException, still
 * reach parseResource, with the empty string the response starts as.
 */
package com.raltatia.datacollection.measurements.videotest;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.utils.NetworkDetector;
import com.raltatia.datacollection.utils.TrafficStatTagger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public abstract class ResourceGetter {

    public final Object lock = new Object();

    public NetworkDetector networkDetector;
    public ResourceGetterListener listener;

    public Call call;

    public ResourceGetter(@NonNull NetworkDetector networkDetector) {
        this.networkDetector = networkDetector;
    }

    public VideoResource fetchResource(@NonNull String videoId, @NonNull String url) {
        String overlayResponse = "";

        if (!TextUtils.isEmpty(videoId)) {
            if (isNetworkAvailable()) {
                OkHttpClient client = new OkHttpClient();
                // The url is a format template: each %s is filled with videoId, so a template
                // ending in %s with id abc yields an address ending in abc.
                Request request = new Request.Builder()
                        .url(String.format(url, videoId))
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.71 Safari/537.36 Edge/12.0")
                        .build();


                ResponseBody body = null;
                try {
                    // Traffic is tagged for this thread before the call and untagged in finally,
                    // so the tag is removed even when the request throws.
                    TrafficStatTagger.SingletonHolder.instance.tagThread(Thread.currentThread());
                    call = client.newCall(request);
                    body = call.execute().body();
                    overlayResponse = body.string();
                } catch (IOException | IllegalStateException ignored) {
                } finally {
                    TrafficStatTagger.SingletonHolder.instance.untagThread(Thread.currentThread());
                    if (body != null) {
                        body.close();
                    }
                }
            }
        }

        return parseResource(overlayResponse);
    }

    public abstract VideoResource parseResource(String content);

    /**
     * The listener is stored before the fetch; under the lock the field is read again, and a null
     * value there skips both callbacks. A resource that is not valid is reported as a failure.
     */
    public void fetchAndNotify(@NonNull String videoId, @NonNull String url, @NonNull ResourceGetterListener listener) {
        this.listener = listener;
        VideoResource resource = fetchResource(videoId, url);

        synchronized (lock) {
            if (this.listener != null) {
                if (resource.isValid()) {
                    this.listener.onResourceReady(resource);
                } else {
                    this.listener.onResourceFailed();
                }
            }
        }
    }

    @VisibleForTesting
    public boolean isNetworkAvailable() {
        return networkDetector.isConnected();
    }

}
