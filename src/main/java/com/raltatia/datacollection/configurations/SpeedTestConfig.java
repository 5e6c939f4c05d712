/*
 * Holds the speed test settings as plain fields that fromConfig fills in one pass from a Config
 * and that callers then read through getters. parseEndpoints builds the endpoint lists and skips
 * entries it cannot turn into an Endpoint. The server selection method falls back to UNKNOWN when
 * the config value cannot be read or is not a known enum name. Limits are stored for six network
 * types, and getLimitForNetworkType maps a TelephonyManager network type to one of them.
 * fromConfig never sets rateLimit, so it keeps the int default of 0 unless assigned directly.
 */
package com.raltatia.datacollection.configurations;

import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.utils.NetworkTypeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SpeedTestConfig implements Resettable {

    public boolean enabled;
    /**
     * The only long setting; every other numeric setting is an int.
     */
    public long dataBudget;
    public int maxRetries;
    public int testTimeout;
    public int maxPackets;
    public int downloadDuration;
    public int sampleSize;
    public int packetSize;
    public int pingTimeout;
    public int pingInterval;
    public int threadCount;
    public int uploadDuration;
    /**
     * The per-network limits: fromConfig fills each from the matching TelephonyManager constant,
     * and getLimitForNetworkType reads them back.
     */
    public int unknownNetworkLimit;
    public int gprsLimit;
    public int edgeLimit;
    public int umtsLimit;
    public int hsdpaLimit;
    public int lteLimit;
    public int rateLimit;

    /**
     * After fromConfig these lists are never null, though they may be empty; the setters accept
     * any list, null included.
     */
    public List<Endpoint> uploadEndpoints;
    public List<Endpoint> downloadEndpoints;
    public List<Endpoint> pingEndpoints;

    /**
     * UNKNOWN after fromConfig when the config value cannot be parsed; null on an instance built
     * with the bare constructor.
     */
    public ConfigManager.ServerSelectionMethod serverSelectionMethod;

    /**
     * Copies every speed test setting out of config. The network limits are read for the unknown,
     * GPRS, EDGE, UMTS, HSDPA and LTE network types.
     */
    public static SpeedTestConfig fromConfig(Config config) {

        SpeedTestConfig c = new SpeedTestConfig();
        c.setSampleSize(config.getSpeedTestSampleSize());
        c.setUploadEndpoints(parseEndpoints(config.getSpeedTestUploadEndpoints()));
        c.setPacketSize(config.getSpeedTestPacketSize());
        c.setUploadDuration(config.getSpeedTestUploadDuration());
        c.setDownloadDuration(config.getSpeedTestDownloadDuration());
        c.setPingInterval(config.getSpeedTestPingInterval());
        c.setPingEndpoints(parseEndpoints(config.getSpeedTestPingEndpoints()));
        c.setMaxRetries(config.getSpeedTestMaxRetries());
        c.setTestTimeout(config.getSpeedTestTimeout());
        c.setMaxPackets(config.getSpeedTestMaxPackets());
        c.setDownloadEndpoints(parseEndpoints(config.getSpeedTestDownloadEndpoints()));
        c.setDataBudget(config.getSpeedTestDataBudget());
        c.setPingTimeout(config.getSpeedTestPingTimeout());
        c.setThreadCount(config.getSpeedTestThreadCount());
        c.setUnknownNetworkLimit(config.getSpeedTestNetworkLimit(TelephonyManager.NETWORK_TYPE_UNKNOWN));
        c.setGprsLimit(config.getSpeedTestNetworkLimit(TelephonyManager.NETWORK_TYPE_GPRS));
        c.setEdgeLimit(config.getSpeedTestNetworkLimit(TelephonyManager.NETWORK_TYPE_EDGE));
        c.setUmtsLimit(config.getSpeedTestNetworkLimit(TelephonyManager.NETWORK_TYPE_UMTS));
        c.setHsdpaLimit(config.getSpeedTestNetworkLimit(TelephonyManager.NETWORK_TYPE_HSDPA));
        c.setLteLimit(config.getSpeedTestNetworkLimit(TelephonyManager.NETWORK_TYPE_LTE));
        c.setEnabled(config.isSpeedTestEnabled());

        // Starts as "", so a JSONException leaves an empty name, which valueOf rejects, and
        // UNKNOWN is kept.
        String returnedServerSelectionMethod = "";
        try {
            returnedServerSelectionMethod = config.getSpeedTestServerSelectionMethod();
        } catch (JSONException e) {
        }
        ConfigManager.ServerSelectionMethod serverSelectionMethod = ConfigManager.ServerSelectionMethod.UNKNOWN;
        try {
            // The config value is upper-cased before matching the enum constant names, so
            // lower-case config text still matches; a name with no matching constant throws
            // IllegalArgumentException and leaves UNKNOWN.
            serverSelectionMethod = ConfigManager.ServerSelectionMethod.valueOf(returnedServerSelectionMethod.toUpperCase());
        } catch (IllegalArgumentException exception) {
            // do nothing, just keep with unknown
        }

        c.setServerSelectionMethod(serverSelectionMethod);

        return c;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public int getPingTimeout() {
        return pingTimeout;
    }

    public int getMaxPackets() {
        return maxPackets;
    }

    public int getTestTimeout() {
        return testTimeout;
    }

    public int getPingInterval() {
        return pingInterval;
    }

    /**
     * @return the maxRetries from the config.
     */
    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRateLimit() {
        return rateLimit;
    }

    public int getLimitForNetworkType(int networkType) {
        // Switches on the ordinal of the value NetworkTypeUtils returns, so the cases depend on
        // that enum's declaration order. Ordinals 1 to 5 pick the GPRS, EDGE, UMTS, HSDPA and LTE
        // limits, and 0 or anything above 5 falls through to the unknown-network limit. Reordering
        // that enum's constants would change which limit is returned without any compile error.
        switch (NetworkTypeUtils.getNetworkType(networkType).ordinal()) {
            case 1:
                return gprsLimit;
            case 2:
                return edgeLimit;
            case 3:
                return umtsLimit;
            case 4:
                return hsdpaLimit;
            case 5:
                return lteLimit;
            default:
                return unknownNetworkLimit;
        }
    }

    public ConfigManager.ServerSelectionMethod getServerSelectionMethod() {
        return serverSelectionMethod;
    }
    /*
    Getters and setters
     */

    public List<Endpoint> getPingEndpoints() {
        return pingEndpoints;
    }

    public List<Endpoint> getDownloadEndpoints() {
        return downloadEndpoints;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public List<Endpoint> getUploadEndpoints() {
        return uploadEndpoints;
    }

    public int getUploadDuration() {
        return uploadDuration;
    }

    public int getDownloadDuration() {
        return downloadDuration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getDataBudget() {
        return dataBudget;
    }

    /**
     * Sets the data budget for SpeedTests.
     * @param dataBudget the data budget
     */
    public void setDataBudget(long dataBudget) {
        this.dataBudget = dataBudget;
    }

    public void setServerSelectionMethod(ConfigManager.ServerSelectionMethod serverSelectionMethod) {
        this.serverSelectionMethod = serverSelectionMethod;
    }

    public void setUploadEndpoints(List<Endpoint> uploadEndpoints) {
        this.uploadEndpoints = uploadEndpoints;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUnknownNetworkLimit(int limit) {
        this.unknownNetworkLimit = limit;
    }

    public void setDownloadEndpoints(List<Endpoint> downloadEndpoints) {
        this.downloadEndpoints = downloadEndpoints;
    }

    public void setUploadDuration(int uploadDuration) {
        this.uploadDuration = uploadDuration;
    }

    public void setPingEndpoints(List<Endpoint> pingEndpoints) {
        this.pingEndpoints = pingEndpoints;
    }

    public void setDownloadDuration(int downloadDuration) {
        this.downloadDuration = downloadDuration;
    }

    public void setSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public void setLteLimit(int limit) {
        this.lteLimit = limit;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public void setPingTimeout(int pingTimeout) {
        this.pingTimeout = pingTimeout;
    }

    public void setUmtsLimit(int limit) {
        this.umtsLimit = limit;
    }

    public void setHsdpaLimit(int limit) {
        this.hsdpaLimit = limit;
    }

    public void setGprsLimit(int limit) {
        this.gprsLimit = limit;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setTestTimeout(int testTimeout) {
        this.testTimeout = testTimeout;
    }

    public void setMaxPackets(int maxPackets) {
        this.maxPackets = maxPackets;
    }

    public void setEdgeLimit(int limit) {
        this.edgeLimit = limit;
    }

    public void setPingInterval(int pingInterval) {
        this.pingInterval = pingInterval;
    }

    @NonNull
    public static List<Endpoint> parseEndpoints(@Nullable JSONArray jsonEndpoints) {
        List<Endpoint> endpoints = new ArrayList<>();
        if (jsonEndpoints != null) {
            for (int i = 0; i < jsonEndpoints.length(); i++) {
                try {
                    Endpoint t = new Endpoint(jsonEndpoints.getJSONObject(i));
                    endpoints.add(t);
                } catch (JSONException | NullPointerException e) {
                }
            }
        }
        return endpoints;
    }
}
