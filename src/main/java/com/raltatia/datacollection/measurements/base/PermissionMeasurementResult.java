/*
 * Stores a snapshot of the app's permission states as one database row. fillContentValues walks
 * every SaveableField constant, asks getPermissionValue for each, and stores the answer under the
 * constant's name, so the enum alone decides which columns are written. Statuses are read from the
 * PermissionsManager singleton when the fill runs, not when the object is built, so two fills of
 * the same instance can differ. The event handed to scheduling is always the EMPTY event.
 */
package com.raltatia.datacollection.measurements.base;

import android.Manifest;
import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class PermissionMeasurementResult implements Saveable {
    @Override
    @NonNull
    public ContentValues fillContentValues(@NonNull ContentValues cv) {
        // Each key is the constant's name; for example, the coarse location status is stored under
        // PM_ACCESS_COARSE_LOCATION.
        for (DbField field : SaveableField.values()) {
            DbUtils.put(cv, field.getName(), getPermissionValue(field));
        }

        return cv;
    }

    @Nullable
    public Object getPermissionValue(DbField field) {
        // The field must be a SaveableField, because any other DbField type fails this cast with
        // ClassCastException. Background location is read through its own manager method rather
        // than through a manifest permission string.
        switch ((SaveableField) field) {
            case PM_ACCESS_COARSE_LOCATION:
                return getPermissionStatus(Manifest.permission.ACCESS_COARSE_LOCATION);

            case PM_ACCESS_FINE_LOCATION:
                return getPermissionStatus(Manifest.permission.ACCESS_FINE_LOCATION);

            case PM_ACCESS_BACKGROUND_LOCATION:
                return PermissionsManager.SingletonHolder.instance.getBackgroundLocationStatus();

            case PM_READ_PHONE_STATE:
                return getPermissionStatus(Manifest.permission.READ_PHONE_STATE);
        }

        // Every current constant returns inside the switch, so only a constant added later without
        // a case reaches this null.
        return null;
    }

    public Object getPermissionStatus(String permission) {
        return PermissionsManager.SingletonHolder.instance.getPermissionStatus(permission);
    }

    @Override
    @NonNull
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    /**
     * Each constant's name is its column name, its class is the column type, and its number is the
     * version code that getCode reports.
     */
    public enum SaveableField implements DbField {
        PM_ACCESS_COARSE_LOCATION(3015000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3015000, Integer.class),
        PM_ACCESS_BACKGROUND_LOCATION(3043000, Integer.class),
        PM_READ_PHONE_STATE(3015000, Integer.class),
        ;

        public final int addedVersionCode;
        public final Class type;

        SaveableField(int addedVersionCode, Class type) {
            this.addedVersionCode = addedVersionCode;
            this.type = type;
        }

        @Override
        public int getCode() {
            return addedVersionCode;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }
    }
}
