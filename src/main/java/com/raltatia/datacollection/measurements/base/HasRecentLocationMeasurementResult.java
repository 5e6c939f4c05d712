/*
 * Turns the location cache state into a scheduling event rather than stored data. getEvent picks
 * the fused-provider store, initializing it on first use, or the GoogleApiClient store according
 * to the config. It returns HAS_RECENT_LOCATION when that store's cached location is within the
 * configured max age, otherwise LACKS_RECENT_LOCATION.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.PreferenceManager;

public class HasRecentLocationMeasurementResult implements Saveable {
    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // Adds no columns; the values are returned unchanged.
        return contentValues;
    }
    
    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        Config config = ConfigManager
            .getInstance()
            .getConfig();
        LocationDataStore locationDataStore;
        if (config.useFusedLocationProvider()) {
            Context context = RaltaTiaNdcSdk.context;
            PreferenceManager preferenceManager = PreferenceManager.InstanceHolder.instance;
            PermissionsManager permissionsManager = PermissionsManager.SingletonHolder.instance;
            FusedLocationDataStore fusedLocationDataStore = FusedLocationDataStore.InstanceHolder.instance;
            locationDataStore = fusedLocationDataStore;
            // A null config marks the fused store as not yet initialized, so it is initialized
            // once with the SDK context before being read.
            if (fusedLocationDataStore.config == null) {
                fusedLocationDataStore.initialize(context, preferenceManager, config, permissionsManager);
            }
        } else {
            locationDataStore = GoogleApiLocationDataStore.getInstance();
        }
        Config currentConfig = ConfigManager
            .getInstance()
            .getConfig();
        // A null or too-old cached location gives LACKS_RECENT_LOCATION; no new fix is requested
        // here.
        boolean isRecentLocation = LocationUtils.isRecentLocation(locationDataStore.getLocation(), currentConfig.getLocationMaxAge());
        if (isRecentLocation) {
            return ScheduleManager.Event.HAS_RECENT_LOCATION;
        } else {
            return ScheduleManager.Event.LACKS_RECENT_LOCATION;
        }
    }
}
