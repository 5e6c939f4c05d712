/*
 * Holds a downloaded configuration as six JSON sections and exposes typed getters that each read
 * one key from one section, passing a fallback value. loadConfigSection parses the response, keeps
 * its "content" object as the root, and then cuts the background, speedtest, video and udp
 * sections out of the root's "config" object, with the test section nested one level deeper inside
 * speedtest. The order matters: the root must be loaded before any section, and the test section
 * must be loaded after the speedtest section it is read from. Any missing or unparsable section is
 * replaced by a config over an empty JSON object, and the constructor starts every section that
 * way, so the getters never read from a null section.
 */
package com.raltatia.datacollection.configurations;

import com.raltatia.datacollection.utils.NetworkTypeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigImpl implements Config {

    /**
     * Holds the response's "content" object; every section except the test one is taken from its
     * "config" child, while metaId, config_id, config_hash and cohort_id are read from it
     * directly.
     */
    public JSONConfig rootConfig;
    public JSONConfig speedtestConfig;
    /**
     * Taken from the speedtest section's "test_config" object, not from the root, so it is only as
     * current as the last loadTestConfig call.
     */
    public JSONConfig testConfig;
    public JSONConfig backgroundConfig;
    public JSONConfig videoConfig;
    public JSONConfig udpConfig;

    public ConfigImpl() {
        //Initialise configs so they aren't null when accessing getters
        initialize();
    }

    @Override
    public int getUploadTimeout() {
        return speedtestConfig.getInt("upload_timeout", 5000);
    }

    @Override
    public JSONArray getDownloadServers() {
        // Server lists come from the nested test section and pass no fallback, unlike the numeric
        // getters.
        return testConfig.getJSONArray("download_servers");
    }

    @Override
    public int getSpeedWifiDelay() {
        return backgroundConfig.getInt("speed_wifi_delay", 432000000);
    }

    @Override
    public boolean isSpeedOneshotEnabled() {
        return backgroundConfig.getBoolean("speed_oneshot_enabled", false);
    }

    @Override
    public int getSpeedWifiPeriod() {
        return backgroundConfig.getInt("speed_wifi_period", 432000000);
    }

    @Override
    public int getBufferForPlaybackMs() {
        return videoConfig.getInt("buffer_for_playback_ms", 2500);
    }

    @Override
    public long getLocationMaxAgeMs() {
        return backgroundConfig.getLong("location_max_age_ms", 600000L);
    }

    @Override
    public int getUploadThreads() {
        return speedtestConfig.getInt("upload_threads", 2);
    }

    /**
     * Read by ConfigManager.getUdpTests, which catches the JSONException and turns it into an
     * empty or partial list of tests.
     */
    public JSONArray getUdpTests() throws JSONException {
        return udpConfig.getJSONArray("tests");
    }

    @Override
    public int getSpeedOneshotDelayMs() {
        return backgroundConfig.getInt("speed_oneshot_delay_ms", 20000);
    }

    @Override
    public int getPingMaxDuration() {
        return speedtestConfig.getInt("ping_max_duration", 10000);
    }

    @Override
    public boolean isSpeedWifiEnabled() {
        return backgroundConfig.getBoolean("speed_wifi_enabled", false);
    }

    @Override
    public long getLocationUpdateIntervalMs() {
        return backgroundConfig.getLong("location_update_interval_ms", 2000L);
    }

    @Override
    public boolean isFiveGFieldsCollectionEnabled() {
        return backgroundConfig.getBoolean("five_g_fields_collection_enabled", false);
    }

    @Override
    public boolean isCoreEnabled() {
        return backgroundConfig.getBoolean("core_enabled", false);
    }

    @Override
    public int getNumPings() {
        return speedtestConfig.getInt("num_pings", 5);
    }

    /**
     * Uses getConfigString with no fallback, unlike getString in getConfigHash and getCohortId.
     */
    @Override
    public String getServerSelectionMethod() throws JSONException {
        return testConfig.getConfigString("server_selection_method");
    }

    @Override
    public int getMetaId() {
        // -999 is no positive id. ConfigResponse.toState maps any id of 0 or below to ERROR.
        return rootConfig.getInt("metaId", -999);
    }

    /**
     * This flag and the two udp flags further down are passed into every UdpConfig that
     * ConfigManager.getUdpTests builds.
     */
    public boolean isUsePacketHeaderSizeInTimeoutCalculation() {
        return udpConfig.getBoolean("use_packet_header_size_in_timeout_calculation", false);
    }

    @Override
    public long getLocationUpdateFastestIntervalMs() {
        return backgroundConfig.getLong("location_update_fastest_interval_ms", 300L);
    }

    @Override
    public int getUploadDurationFg() {
        return speedtestConfig.getInt("upload_duration_fg", 10000);
    }

    @Override
    public int getSpeedCellDelay() {
        return backgroundConfig.getInt("speed_cell_delay", 86400000);
    }

    @Override
    public JSONArray getUploadServers() {
        return testConfig.getJSONArray("upload_servers");
    }

    @Override
    public int getLocationNumUpdates() {
        return backgroundConfig.getInt("location_num_updates", 2);
    }

    /**
     * Compared by ConfigManager against a random value from 0 to 99, so the fallback of 0 never
     * runs the video test and 100 or more always runs it.
     */
    public int getVideoProbabilityPostSpeed() {
        return backgroundConfig.getInt("video_probability_post_speed", 0);
    }

    @Override
    public int getCoreDelayStandard() {
        return backgroundConfig.getInt("core_delay_standard", 1000);
    }

    @Override
    public int getMinBufferMs() {
        return videoConfig.getInt("min_buffer_ms", 15000);
    }

    /**
     * The network type is first reduced to a latency generation, and each generation has its own
     * key and fallback; for example, a type mapped to THREE_G_P reads
     * "server_selection_latency_threshold_3gp" and falls back to 80.
     */
    @Override
    public int getServerSelectionLatencyThreshold(int networkType) {
        switch (NetworkTypeUtils.getLatencyGeneration(networkType)) {
            case TWO_G:
                return testConfig.getInt("server_selection_latency_threshold_2g", 415);
            case TWO_G_P:
                return testConfig.getInt("server_selection_latency_threshold_2gp", 415);
            case THREE_G:
                return testConfig.getInt("server_selection_latency_threshold_3g", 95);
            case THREE_G_P:
                return testConfig.getInt("server_selection_latency_threshold_3gp", 80);
            case FOUR_G:
                return testConfig.getInt("server_selection_latency_threshold_4g", 50);
            case UNKNOWN:
                return testConfig.getInt("server_selection_latency_threshold", 90);
        }
        // Reached only for a generation that none of the cases list, and it returns the same 90
        // that UNKNOWN uses as its fallback.
        return 90;
    }

    @Override
    public int getBufferForPlaybackAfterRebufferMs() {
        return videoConfig.getInt("buffer_for_playback_after_rebuffer_ms", 5000);
    }

    @Override
    public boolean isIpCollectionEnabled() {
        return backgroundConfig.getBoolean("ip_collection_enabled", true);
    }

    @Override
    public int getUdpWifiDelay() {
        return backgroundConfig.getInt("udp_wifi_delay", 1200000);
    }

    /**
     * Falls back to -999, the same non-positive value that getMetaId uses.
     */
    @Override
    public int getConfigId() {
        return rootConfig.getInt("config_id", -999);
    }

    @Override
    public boolean isRunCoreOnLowBattery() {
        return backgroundConfig.getBoolean("run_core_on_low_battery", true);
    }

    @Override
    public int getUdpCellPeriod() {
        return backgroundConfig.getInt("udp_cell_period", 10800000);
    }

    @Override
    public boolean isWaitForDnsResolutionBeforeStartingLatencyTest() {
        return testConfig.getBoolean("wait_for_dns_resolution_before_starting_latency_test", false);
    }

    @Override
    public int getDownloadDurationFg() {
        return speedtestConfig.getInt("download_duration_fg", 10000);
    }

    @Override
    public boolean isJobSchedulerEnabled() {
        return backgroundConfig.getBoolean("job_scheduler_enabled", true);
    }

    @Override
    public boolean isSpeedCellEnabled() {
        return backgroundConfig.getBoolean("speed_cell_enabled", false);
    }

    @Override
    public int getTargetDtDeltaInterval() {
        return backgroundConfig.getInt("target_dt_delta_interval", 400);
    }

    @Override
    public long getCoreMinSendingDelayMs() {
        return backgroundConfig.getLong("core_min_sending_delay_ms", 43200000L);
    }

    @Override
    public int getDownloadDurationBg() {
        return speedtestConfig.getInt("download_duration_bg", 5000);
    }

    @Override
    public String getConfigHash() {
        return rootConfig.getString("config_hash", "");
    }

    @Override
    public int getTestLength() {
        return videoConfig.getInt("test_length", 10000);
    }

    @Override
    public String getCohortId() {
        return rootConfig.getString("cohort_id", "");
    }

    /**
     * Read by ConfigManager.getVideoTests, which matches entries by name or picks one by weight.
     */
    public JSONArray getVideoTests() throws JSONException {
        return videoConfig.getJSONArray("tests");
    }

    @Override
    public int getPingWaitTime() {
        return speedtestConfig.getInt("ping_wait_time", 50);
    }

    @Override
    public int getDownloadTimeout() {
        return speedtestConfig.getInt("download_timeout", 5000);
    }

    @Override
    public int getDownloadThreads() {
        return speedtestConfig.getInt("download_threads", 4);
    }

    @Override
    public long getCoreMaxSendingDelayMs() {
        return backgroundConfig.getLong("core_max_sending_delay_ms", 259200000L);
    }

    @Override
    public int getMaxBufferMs() {
        return videoConfig.getInt("max_buffer_ms", 30000);
    }

    @Override
    public int getSpeedCellPeriod() {
        return backgroundConfig.getInt("speed_cell_period", 432000000);
    }

    @Override
    public boolean isUdpCellEnabled() {
        return backgroundConfig.getBoolean("udp_cell_enabled", false);
    }

    @Override
    public int getCorePeriodStandard() {
        return backgroundConfig.getInt("core_period_standard", 15000);
    }

    @Override
    public int getUdpCellDelay() {
        return backgroundConfig.getInt("udp_cell_delay", 600000);
    }

    @Override
    public int getUploadDurationBg() {
        return speedtestConfig.getInt("upload_duration_bg", 5000);
    }

    @Override
    public boolean isFusedLocationProviderEnabled() {
        return backgroundConfig.getBoolean("fused_location_provider_enabled", false);
    }

    @Override
    public JSONArray getLatencyServers() {
        return testConfig.getJSONArray("latency_servers");
    }

    @Override
    public boolean isUdpWifiEnabled() {
        return backgroundConfig.getBoolean("udp_wifi_enabled", false);
    }

    @Override
    public int getUdpWifiPeriod() {
        return backgroundConfig.getInt("udp_wifi_period", 43200000);
    }

    @Override
    public long getLocationExpirationDurationMs() {
        return backgroundConfig.getLong("location_expiration_duration_ms", 10000L);
    }

    /**
     * Any failure, such as malformed JSON, a null string or a missing "content" key, replaces the
     * root with an empty object, so a bad response clears the old root instead of keeping it.
     */
    public final synchronized void loadConfig(String configJsonString) {
        try {
            JSONObject responseJson = new JSONObject(configJsonString);

            JSONObject contentJson = responseJson.getJSONObject("content");
            rootConfig = new JSONConfig(contentJson);
        } catch (Exception e) {
            rootConfig = new JSONConfig(new JSONObject());
        }
    }

    /**
     * Every step catches its own failures and swaps in an empty section, so a partly broken
     * response still leaves all six sections non-null.
     */
    public final void loadConfigSection(String configJsonString) throws JSONException {
        // The section loaders read rootConfig, so the root has to be loaded first.
        loadConfig(configJsonString);
        loadBackgroundConfig();
        loadSpeedtestConfig();
        loadVideoConfig();
        //Load udp config section from root not inner
        try {
            // The udp section has no loader of its own and is rebuilt here on each load.
            JSONObject configJson = rootConfig.getJSONObject("config");
            JSONObject udpJson = configJson.getJSONObject("udp");
            udpConfig = new JSONConfig(udpJson);
        } catch (Exception e) {
            udpConfig = new JSONConfig(new JSONObject());
        }
    }

    public void loadConfigQuietly(String configJson) {
        try {
            loadConfigSection(configJson);
        } catch (JSONException fromJson) {
            // parse failures are ignored
        }
    }

    public final synchronized void loadBackgroundConfig() {
        try {
            JSONObject configJson = rootConfig.getJSONObject("config");
            JSONObject backgroundJson = configJson.getJSONObject("background");
            backgroundConfig = new JSONConfig(backgroundJson);

        } catch (Exception e) {
            backgroundConfig = new JSONConfig(new JSONObject());
        }
    }

    /**
     * loadTestConfig runs in both branches so that the test section always follows the speedtest
     * section just set; when speedtest is missing, the empty section has no "test_config" and the
     * test section is reset to empty too.
     */
    public final synchronized void loadSpeedtestConfig() {
        try {
            JSONObject configJson = rootConfig.getJSONObject("config");
            JSONObject speedtestJson = configJson.getJSONObject("speedtest");
            speedtestConfig = new JSONConfig(speedtestJson);
            loadTestConfig();
        } catch (Exception e) {
            speedtestConfig = new JSONConfig(new JSONObject());
            loadTestConfig();
        }
    }

    /**
     * Depends on speedtestConfig already holding the new speedtest section; called on its own, it
     * re-reads whatever speedtest section is current.
     */
    public final synchronized void loadTestConfig() {
        try {
            JSONObject testJson = speedtestConfig.getJSONObject("test_config");
            testConfig = new JSONConfig(testJson);

        } catch (Exception e) {
            testConfig = new JSONConfig(new JSONObject());
        }
    }

    public final synchronized void loadVideoConfig() {
        try {
            JSONObject configJson = rootConfig.getJSONObject("config");
            JSONObject videoJson = configJson.getJSONObject("video");
            videoConfig = new JSONConfig(videoJson);

        } catch (Exception e) {
            videoConfig = new JSONConfig(new JSONObject());
        }
    }

    public boolean isAccountForPacketDuplication() {
        return udpConfig.getBoolean("account_for_packet_duplication", false);
    }

    public boolean isUseSchedulerToSendPackets() {
        return udpConfig.getBoolean("use_scheduler_to_send_packets", false);
    }

    /**
     * Compared by ConfigManager against a random value from 0 to 99; the fallback of 0 never
     * selects the udp test.
     */
    public int getUdpProbabilityPostSpeed() {
        return backgroundConfig.getInt("udp_probability_post_speed", 0);
    }

    public void initialize() {
        resetConfigs();
    }

    /**
     * Each section gets its own empty object, so every getter returns its fallback until a config
     * is loaded.
     */
    public final synchronized void resetConfigs() {
        rootConfig = new JSONConfig(new JSONObject());
        speedtestConfig = new JSONConfig(new JSONObject());
        testConfig = new JSONConfig(new JSONObject());
        backgroundConfig = new JSONConfig(new JSONObject());
        videoConfig = new JSONConfig(new JSONObject());
        udpConfig = new JSONConfig(new JSONObject());
    }
}
