/*
 * Turns the current device location into one row of named database values. populateValues walks
 * every SaveableField constant and asks getFieldValue for each value. getFieldValue gets its
 * location store from getLocationDataStore, which reads the global config on each call. That store
 * is either the fused store, initialized on first use, or the Google API store. Each enum constant
 * carries its column name, a minimum version and a declared value type.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.io.Serializable;

public class LocationMeasurementResult implements Saveable, Serializable {

    @androidx.annotation.NonNull
    @Override
    public ContentValues populateValues(
        @androidx.annotation.NonNull ContentValues contentValues) {
            // Values are written in enum declaration order, one put per constant, so adding a
            // constant adds a key to every populated row.
            SaveableField[] saveableFields = SaveableField.values();
            int i = saveableFields.length;
            int j = 0;
        while (j < i) {
            SaveableField field = saveableFields[j];
            DbUtils.put(contentValues, field.getName(), getFieldValue(field));
            j += 1;
        }
        return contentValues;

    }

    /**
     * dbField must be a SaveableField, because any other DbField reaches the cast in the switch
     * once a location exists. LOC_ENABLED is answered by the store itself, so it has a value even
     * when there is no fix. Every other field is null without one.
     */
    @Nullable
    public Object getFieldValue(DbField dbField) {
        // The store is resolved again on every call, so populateValues resolves it once per field.
        LocationDataStore locationDataStore = getLocationDataStore();
        if (dbField == SaveableField.LOC_ENABLED) {
            return locationDataStore.isLocationEnabled();
        }
        TimeFixedLocation location = locationDataStore.getLocation();
        if (location == null) {
            return null;
        }
        // Non-positive numeric readings are stored as null
        switch ((SaveableField) dbField) {
            default: {
                return null;
            }
            case LOC_MOCKING_ENABLED: {
                return location.isFromMockProvider();
            }
            case LOC_SAT: {
                return location.getSatelliteCount() > 0 ? Integer.valueOf(location.getSatelliteCount()) : null;
            }
            case LOC_PROVIDER: {
                return location.getProvider();
            }
            case LONGITUDE: {
                return location.getLongitude();
            }
            case LATITUDE: {
                return location.getLatitude();
            }
            case LOC_SPEED: {
                // For example, a speed of 0.0F stores null and 3.5F stores 3.5F. The same strict
                // greater-than-zero test applies to bearing, altitude, accuracy and satellite
                // count.
                return location.getSpeed() > 0.0F ? Float.valueOf(location.getSpeed()) : null;
            }
            case LOC_BEARING: {
                return location.getBearing() > 0.0F ? Float.valueOf(location.getBearing()) : null;
            }
            case ALTITUDE: {
                return location.getAltitude() > 0.0 ? Double.valueOf(location.getAltitude()) : null;
            }
            case LOC_AGE: {
                // Age, provider, coordinates and the mock flag skip the positivity filter, so an
                // age of 0 is kept.
                return location.getAgeMillis();
            }
            case LOC_ACCURACY: {
                return location.getAccuracy() > 0.0F ? Float.valueOf(location.getAccuracy()) : null;
            }
        }
    }


    @androidx.annotation.NonNull
    @Override
    public ScheduleManager.Event getSchedulingEvent() {
        // Always reports ScheduleManager.Event.EMPTY, whatever location is stored.
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Uses the same store choice as getFieldValue, so both read one source under the same config.
     */
    public TimeFixedLocation getLocation() {
        LocationDataStore locationDataStore = getLocationDataStore();
        return locationDataStore.getLocation();
    }

    /**
     * With the fused flag on, the fused singleton's null config field marks it as not yet
     * initialized, so initialize runs only while that field is still null. With the flag off, the
     * Google API store is returned with no initialization here.
     */
    public final LocationDataStore getLocationDataStore() {
        Config config = ConfigManager.getInstance().getConfig();
        LocationDataStore locationDataStore;
        if (config.isFusedLocationEnabled()) {
            Context context = RaltaTiaNdcSdk.context;
            PreferenceManager preferenceManager = PreferenceManager.InstanceHolder.instance;
            PermissionsManager permissionsManager = PermissionsManager.SingletonHolder.instance;
            FusedLocationDataStore fusedLocationDataStore = FusedLocationDataStore.InstanceHolder.instance;
            locationDataStore = fusedLocationDataStore;
            if (fusedLocationDataStore.config == null) {
                fusedLocationDataStore.initialize(context, preferenceManager, config, permissionsManager);
            }
        } else {
            locationDataStore = GoogleApiLocationDataStore.getInstance();
        }
        return locationDataStore;
    }

    /**
     * Column set for a location result.
     */
    public enum SaveableField implements DbField {
        LOC_ACCURACY(3000000, Float.class),
        LOC_AGE(3000000, Integer.class),
        ALTITUDE(3000000, Float.class),
        LOC_BEARING(3000000, Float.class),
        LOC_SPEED(3000000, Float.class),
        LATITUDE(3000000,Double.class),
        LONGITUDE(3000000,Double.class),
        LOC_PROVIDER(3000000, String.class),
        LOC_SAT(3000000, Integer.class),
        /**
         * LOC_ENABLED and LOC_MOCKING_ENABLED carry higher minVersion values than the other nine
         * constants.
         */
        LOC_ENABLED(3008000, Boolean.class),
        LOC_MOCKING_ENABLED(3009000, Boolean.class);

        public final Class valueType;

        public final int minVersion;

        SaveableField(int minVersion, Class valueType) {
            this.valueType = valueType;
            this.minVersion = minVersion;
        }

        @Override
        public int getMinVersion() {
            return this.minVersion;
        }

        @Override
        public String getName() {
            // The column name is the constant name itself, so renaming a constant renames its
            // column.
            return name();
        }

        @Override
        public Class getType() {
            return this.valueType;
        }
    }
}
