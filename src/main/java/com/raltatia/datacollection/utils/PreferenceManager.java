/*
 * Keeps SDK settings and state in one SharedPreferences file, opened in private mode, with getter
 * and setter pairs over fixed keys. It covers one-shot flags, the sending preference, config time
 * and URLs, client key and code, significant-change time and coordinates, and a saved location
 * fix. Every access reopens the file through RaltaTiaNdcSdk.context, so that context must be set
 * before any method runs. Doubles are stored as long bits because SharedPreferences has no double
 * type. Most writes use the blocking commit; setClientCode, setApiConfigUrl and setApiRootUrl use
 * apply.
 */
package com.raltatia.datacollection.utils;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.LatLng;
import com.raltatia.datacollection.measurements.base.TimeFixedLocation;

public class PreferenceManager {
    /**
     * The instance is built when InstanceHolder is first accessed, which the JVM does once, so
     * callers share one object without locking.
     */
    public static final class InstanceHolder {
        public static final PreferenceManager instance = new PreferenceManager();
    }

    public PreferenceManager() {
    }

    /**
     * Stores one flag per class name under the did_oneshot_run_for_ prefix. didOneshotRun reads
     * the same key and reports false until this has been called, so together they let a task run
     * once while the preferences last.
     */
    public void markOneshotRun(String oneshotClassName) {
        this.getPreferences().edit().putBoolean("did_oneshot_run_for_" + oneshotClassName, true).commit();
    }

    public boolean didOneshotRun(String oneshotClassName) {
        return this.getPreferences().getBoolean("did_oneshot_run_for_" + oneshotClassName, false);
    }

    /**
     * Returns the commit result, which is true once the value has been written to storage.
     */
    public boolean setInstallReferrerFull(String installReferrerFull) {
        return this.getPreferences().edit().putString("install_referrer_full", installReferrerFull).commit();
    }

    public boolean getDeviceShuttingDown() {
        return this.getPreferences().getBoolean("is_device_shutting_down", false);
    }

    public void setDeviceShuttingDown(boolean isShuttingDown) {
        this.getPreferences().edit().putBoolean("is_device_shutting_down", isShuttingDown).commit();
    }

    public int getSendingPreference() {
        // -1 means the int key has not yet been filled. Any other stored value is returned as is.
        int sendingPreference = this.getPreferences().getInt("sending_preference", -1);
        if (sendingPreference == -1) {
            int netPref;
            String prefStr;
            // Falls back to the legacy string key sendingPreference. A missing key yields
            // WIFI_PRIORITIZED, and a non-string value throws ClassCastException, which is handled
            // the same way.
            try {
                prefStr = this.getPreferences().getString("sendingPreference", "WIFI_PRIORITIZED");
            } catch (ClassCastException e) {
                prefStr = "WIFI_PRIORITIZED";
            }
            byte choice = -1;
            // A hash match alone is not trusted: equals confirms the exact text. Any unmatched
            // text leaves choice at -1.
            switch(prefStr.hashCode()) {
                case 2032379451:
                    if (prefStr.equals("WIFI_PRIORITIZED")) {
                        choice = 0;
                    }
                    break;
                case -77771114:
                    if (prefStr.equals("WIFI_ONLY")) {
                        choice = 1;
                    }
                    break;
                case 2023722874:
                    if (prefStr.equals("ALWAYS_ALLOW_3G")) {
                        choice = 2;
                    }
            }
            // The mapping is WIFI_PRIORITIZED to 2, WIFI_ONLY to 0, ALWAYS_ALLOW_3G to 1, and
            // anything else to 2. For example, a legacy "WIFI_ONLY" returns 0.
            switch(choice) {
                case 0:
                    netPref = 2;
                    break;
                case 1:
                    netPref = 0;
                    break;
                case 2:
                    netPref = 1;
                    break;
                default:
                    netPref = 2;
                }
            // Storing the result under the int key lets later calls skip the legacy lookup.
            // Storing -1 through setSendingPreference would make the next read derive the value
            // again.
            this.setSendingPreference(netPref);
            return netPref;
        } else {
            return sendingPreference;
        }
    }

    public void setSendingPreference(int sendingPreference) {
        this.getPreferences().edit().putInt("sending_preference", sendingPreference).commit();
    }

    /**
     * Zero is also the default in getConfigDownloadTime, so after a reset the time reads the same
     * as never set.
     */
    public void resetConfigDownloadTime() {
        this.setConfigDownloadTime(0L);
    }

    public boolean setConfigDownloadTime(long configDownloadTime) {
        return this.getPreferences().edit().putLong("config_download_time", configDownloadTime).commit();
    }

    public long getConfigDownloadTime() {
        return this.getPreferences().getLong("config_download_time", 0L);
    }

    public void setSentryUrl(String sentryUrl) {
        this.getPreferences().edit().putString("key_sentry_url", sentryUrl).commit();
    }

    public String getKeyClientKey() {
        return this.getPreferences().getString("key_client_key", "");
    }

    public void setKeyClientKey(String keyClientKey) {
        this.getPreferences().edit().putString("key_client_key", keyClientKey).commit();
    }

    public String getClientCode() {
        return this.getPreferences().getString("client_code", "no-client-code-set");
    }

    public void setClientCode(String clientCode) {
        // apply returns at once and writes in the background, unlike commit, so the value is
        // visible in memory immediately but may not yet be on disk.
        this.getPreferences().edit().putString("client_code", clientCode).apply();
    }

    @Nullable
    public String getFcmId() {
        return this.getPreferences().getString("fcmId", "");
    }

    @Nullable
    public String getString(String key) {
        return this.getPreferences().getString(key, "");
    }

    public void setString(String key, String value) {
        this.getPreferences().edit().putString(key, value).commit();
    }

    public boolean setIsSdkInitialised(boolean isSdkInitialised) {
        return this.getPreferences().edit().putBoolean("is_sdk_initialised", isSdkInitialised).commit();
    }

    public boolean getIsUsingJobScheduler() {
        return this.getPreferences().getBoolean("is_using_jobscheduler", false);
    }

    public void setUsingJobScheduler(boolean setUsingJobScheduler) {
        this.getPreferences().edit().putBoolean("is_using_jobscheduler", setUsingJobScheduler).commit();
    }

    public void setSignificantChangeLastTime(long timeMs) {
        this.getPreferences().edit().putLong("pref_significant_change_last_time", timeMs).commit();
    }

    public long getSignificantChangeLastTime() {
        return this.getPreferences().getLong("pref_significant_change_last_time", 0L);
    }

    @Nullable
    public String getLastWifiConnection() {
        return this.getPreferences().getString("pref_last_wifi_connection", "");
    }

    public void setLastWifiConnection(String bssid) {
        this.getPreferences().edit().putString("pref_last_wifi_connection", bssid).commit();
    }

    public int getRandom12HourOffset() {
        // The default is 3600000 × 13 = 46800000 ms, 13 hours.
        return this.getPreferences().getInt("pref_random_12_hour_offset", 3600000 * 13);
    }

    public void setRandom12HourOffset(int randomInt) {
        this.getPreferences().edit().putInt("pref_random_12_hour_offset", randomInt).commit();
    }

    // Falls back to a float stored under the same key and migrates it to long bits.
    public final double getDouble(String key) {
        // Reads the long bits written by saveSignificantChangeLatLng. A missing key gives 0L,
        // which decodes to 0.0.
        try {
            return Double.longBitsToDouble(this.getPreferences().getLong(key, 0L));
        } catch (ClassCastException e) {
            try {
                float storedFloat = this.getPreferences().getFloat(key, 0.0f);
                // Rewriting the value as long bits makes the next call take the getLong path. The
                // float is widened, so 0.1f comes back as 0.10000000149011612.
                this.getPreferences().edit().putLong(key, Double.doubleToLongBits(storedFloat)).commit();
                return storedFloat;
            } catch (Exception e1) {
                // Any other stored type reads as 0.0.
                return 0.0D;
            }
        }
    }

    @NonNull
    public LatLng getSignificantChangeLatLng() {
        // Both coordinates go through getDouble, so a position that was never saved reads as 0.0,
        // 0.0.
        double latValue = this.getDouble("pref_significant_change_last_lat");
        double lngValue = this.getDouble("pref_significant_change_last_lng");
        return new LatLng(latValue, lngValue);
    }

    public void saveSignificantChangeLatLng(@NonNull LatLng latLng) {
        // Both coordinates share one editor and one commit, so they are written together.
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.putLong("pref_significant_change_last_lat", Double.doubleToLongBits(latLng.getLatitude()));
        editor.putLong("pref_significant_change_last_lng", Double.doubleToLongBits(latLng.getLongitude()));
        editor.commit();
    }

    public Boolean getNdcFirstUse() {
        // Defaults to true, so a fresh install counts as first use until setNdcFirstUse(false) is
        // called.
        return this.getPreferences().getBoolean("ndc_first_use", true);
    }

    public boolean setNdcFirstUse(boolean isFirstUse) {
        return this.getPreferences().edit().putBoolean("ndc_first_use", isFirstUse).commit();
    }

    public Boolean getAutoExport() {
        return this.getPreferences().getBoolean("autoExport", false);
    }

    @Nullable
    public String getDeviceIdTime() {
        // Unlike the other string getters, a missing value gives null here.
        return this.getPreferences().getString("DEVICE_ID_TIME", null);
    }

    public void setDeviceIdTime(String timeMs) {
        this.getPreferences().edit().putString("DEVICE_ID_TIME", timeMs).commit();
    }

    public final SharedPreferences getPreferences() {
        return RaltaTiaNdcSdk.context.getSharedPreferences("oscontribution", 0);
    }

    public boolean isDataCollectionEnabled() {
        return this.getPreferences().getBoolean("pref_data_collection_enabled", false);
    }

    public void setDataCollectionEnabled(boolean enabled) {
        this.getPreferences().edit().putBoolean("pref_data_collection_enabled", enabled).commit();
    }

    public static class NetworkPreferences {
    }

    public static class LocationPrefKey {
    }

    @NonNull
    public TimeFixedLocation getSavedLocation() {
        // With nothing saved, the result has provider "saved", zero coordinates, altitude,
        // accuracy, speed, bearing and time, and a satellite count of -1.
        TimeFixedLocation l = new TimeFixedLocation("saved");
        SharedPreferences sharedPreferences = getPreferences();
        // Each key is read with the type saveLocation writes: floats for accuracy, speed and
        // bearing, and long bits for altitude and coordinates. A mismatched type would throw
        // ClassCastException.
        l.setAccuracy(sharedPreferences.getFloat("location_accuracy", 0.0f));
        l.setAltitude(Double.longBitsToDouble(sharedPreferences.getLong("location_altitude", 0L)));
        l.setSpeed(sharedPreferences.getFloat("location_speed", 0.0f));
        l.setBearing(sharedPreferences.getFloat("location_bearing", 0.0f));
        l.setLongitude(Double.longBitsToDouble(sharedPreferences.getLong("location_longitude", 0L)));
        l.setLatitude(Double.longBitsToDouble(sharedPreferences.getLong("location_latitude", 0L)));
        l.setProvider(sharedPreferences.getString("location_provider", "saved"));
        l.setElapsedRealtimeMillis(sharedPreferences.getLong("location_time", 0L));
        l.setSatelliteCount(sharedPreferences.getInt("location_sat", -1));
        l.setFromMockProvider(sharedPreferences.getBoolean("location_mocking_enabled", false));
        return l;
    }

    public void saveLocation(@Nullable TimeFixedLocation location) {
        // A null location is ignored, which leaves the previous saved fix in place.
        if (location == null) {
            return;
        }
        SharedPreferences.Editor editor = this.getPreferences().edit();
        editor.putFloat("location_accuracy", location.getAccuracy());
        editor.putLong("location_altitude", Double.doubleToLongBits(location.getAltitude()));
        editor.putFloat("location_speed", location.getSpeed());
        editor.putFloat("location_bearing", location.getBearing());
        editor.putLong("location_longitude", Double.doubleToLongBits(location.getLongitude()));
        editor.putLong("location_latitude", Double.doubleToLongBits(location.getLatitude()));
        editor.putString("location_provider", location.getProvider());
        editor.putLong("location_time", location.getElapsedRealtimeMillis());
        editor.putInt("location_sat", location.getSatelliteCount());
        editor.putBoolean("location_mocking_enabled", location.isFromMockProvider());
        // A single commit stores the whole fix, so its fields are written together.
        editor.commit();
    }

    public void setRunSpeed(int runSpeed) {
        this.getPreferences().edit().putInt("runSpeed", runSpeed).commit();
    }

    public int getRunSpeed() {
        // -1 means no run speed has been stored.
        return this.getPreferences().getInt("runSpeed", -1);
    }

    public void setApiConfigUrl(String apiUrl) {
        this.getPreferences().edit().putString("api_config_url", apiUrl).apply();
    }

    public void setApiRootUrl(String apiUrl) {
        this.getPreferences().edit().putString("api_root_url", apiUrl).apply();
    }
}
