/*
 * Owns the process-wide ConfigImpl and, at construction, fills it from a cached
 * default_config.json, but only when the app context is set, a config download time above zero is
 * recorded and the file holds more than 10 characters. On top of that config, it turns the raw
 * video and udp test arrays into VideoTestConfig and UdpConfig lists and picks one test from each.
 * Udp tests are picked uniformly at random, while video tests are picked by name for some
 * measurement classes and by weight otherwise. shouldRunVideoTest and shouldRunUdpTest act as
 * percentage gates that use the probabilities from the background section.
 */
package com.raltatia.datacollection.configurations;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.udptest.EmptyUdpTestConfig;
import com.raltatia.datacollection.measurements.udptest.UdpConfig;
import com.raltatia.datacollection.utils.FileUtils;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.StringUtils;
import com.raltatia.datacollection.utils.Utils;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigManager {
    /**
     * Only these four measurement classes map to a named video test; any other class gets null
     * here and falls through to a weighted random pick.
     */
    public static Map<MeasurementManager.MeasurementClass, String> classNames = new HashMap<>();
    static {
        classNames.put(MeasurementManager.MeasurementClass.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST, "ExoPlayer-youtube");
        classNames.put(MeasurementManager.MeasurementClass.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST, "ExoPlayer-raltatia");
        classNames.put(MeasurementManager.MeasurementClass.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST, "ExoPlayer-facebook");
        classNames.put(MeasurementManager.MeasurementClass.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST, "ExoPlayer-netflix");
    }

    @NonNull
    public final ConfigImpl config;

    /**
     * The instance is created when the holder class is first used, which happens on the first
     * getInstance call.
     */
    public static final class InstanceHolder {
        public static final ConfigManager instance = new ConfigManager();
    }

    public enum ServerSelectionMethod {
        MAX_LATENCY_THRESHOLD,//The only method we have at the moment
        UNKNOWN
    }

    public ConfigManager() {
        config = new ConfigImpl();
        loadDefaultConfig();
    }

    public static ConfigManager getInstance() {
        return InstanceHolder.instance;
    }

    @NonNull
    public Config getConfig() {
        return config;
    }

    public VideoTestConfig getVideoTestConfig(MeasurementManager.MeasurementClass measurementClass) {
        String className = classNames.get(measurementClass);
        if (TextUtils.isEmpty(className)) {
            return selectVideoTest();
        } else {
            // The first test whose name equals the mapped name wins, and any later duplicates are
            // ignored.
            for (VideoTestConfig videoTestConfig : getVideoTests()) {
                if (videoTestConfig.getName().equals(className)) {
                    return videoTestConfig;
                }
            }
            // A mapped name with no matching test yields an empty config rather than a random
            // pick.
            return new EmptyVideoTestConfig();
        }
    }

    @VisibleForTesting
    public int getRandomPercent() {
        Random r = new Random();
        return r.nextInt(100);
    }

    @VisibleForTesting
    public int getUdpProbability() {
        return config.getUdpProbabilityPostSpeed();
    }

    @SuppressWarnings("WeakerAccess")
    public UdpConfig selectUdpTest() {
        List<UdpConfig> udpTests = getUdpTests();
        if (udpTests.isEmpty()) {
            return new EmptyUdpTestConfig();
        }
        int size = udpTests.size();
        // Every entry is equally likely; with three tests, each index from 0 to 2 has a
        // one-in-three chance.
        int randomIndex = new Random().nextInt(size);
        return udpTests.get(randomIndex);
    }

    @VisibleForTesting
    @NonNull
    public List<UdpConfig> getUdpTests() {
        List<UdpConfig> udpTests = new ArrayList<>();
        try {
            // A JSONException from the array or from any element ends the loop, and the tests
            // built before it are still returned.
            JSONArray testJsonArray = config.getUdpTests();
            for (int i = 0; i < testJsonArray.length(); i++) {
                udpTests.add(new UdpConfig(
                        testJsonArray.getJSONObject(i),
                        config.isUsePacketHeaderSizeInTimeoutCalculation(),
                        config.isAccountForPacketDuplication(),
                        config.isUseSchedulerToSendPackets()
                ));
            }
        } catch (JSONException ignored) {}
        return udpTests;
    }

    @VisibleForTesting
    public int getVideoProbability() {
        return config.getVideoProbabilityPostSpeed();
    }

    @SuppressWarnings("WeakerAccess")
    public boolean shouldRunVideoTest() {
        // With a probability of 30, random values 0 to 29 return true, which gives 30 out of 100;
        // 0 never runs the test and 100 always does.
        return getRandomPercent() < getVideoProbability();
    }

    public boolean shouldRunUdpTest() {
        return getRandomPercent() < getUdpProbability();
    }

    public VideoTestConfig selectVideoTest() {
        List<VideoTestConfig> videoTests = getVideoTests();
        if (videoTests.isEmpty()) {
            return new EmptyVideoTestConfig();
        }
        int[] weights = new int[videoTests.size()];
        for (int i = 0; i < videoTests.size(); i++) {
            VideoTestConfig videoTest = videoTests.get(i);
            weights[i] = videoTest.getWeight();
        }
        // Each test's chance follows its weight, and an index outside the list is caught below and
        // turned into an empty config.
        int selectedTestIndex = Utils.pickWeightedIndex(weights);
        VideoTestConfig videoTestConfig;
        try {
            videoTestConfig = videoTests.get(selectedTestIndex);
        } catch (IndexOutOfBoundsException outOfBounds) {
            videoTestConfig = new EmptyVideoTestConfig();
        }
        return videoTestConfig;
    }

    @VisibleForTesting
    @NonNull
    public List<VideoTestConfig> getVideoTests() {
        List<VideoTestConfig> videoTests = new ArrayList<>();
        try {
            JSONArray testJsonArray = config.getVideoTests();
            // As with the udp tests, a JSONException stops parsing and keeps the entries already
            // added.
            for (int i = 0; i < testJsonArray.length(); i++) {
                videoTests.add(new VideoTestConfig(testJsonArray.getJSONObject(i)));
            }
        } catch (JSONException ignored) { }
        return videoTests;
    }

    public void loadDefaultConfig() {
        String configJson = null;
        // The cached file is only trusted once a download time has been recorded, and without a
        // context it cannot be opened at all.
        if (
                RaltaTiaNdcSdk.context != null &&
                PreferenceManager.InstanceHolder.instance.getConfigDownloadTime() > 0
        ) {
            FileInputStream fis = null;
            try {
                fis = RaltaTiaNdcSdk.context.openFileInput("default_config.json");
                String content = StringUtils.readStreamToString(fis);
                // Contents of 10 characters or fewer are not used as a config
                if (content.length() > 10) {
                    configJson = content;
                }
            } catch (Exception e) {
                // fall back to the built-in defaults
            } finally {
                FileUtils.closeQuietly(fis);
            }
        }
        // When nothing is loaded, the config keeps the empty sections from its constructor, so
        // every getter returns its fallback.
        if (configJson == null || configJson.isEmpty()) {
            return;
        }
        config.loadConfigQuietly(configJson);
        // Runs only after the cached config has been loaded into the sections it reads.
        SpeedTestConfig.fromConfig(config);
    }
}
