/*
 * Holds three status flags and writes each one as a column when a row is saved. The fields are
 * boxed Booleans, so a flag whose setter was never called is stored as null; the setters only
 * accept primitive values.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.io.Serializable;

public class SystemStatusMeasurementResult implements Saveable, Serializable {
    public Boolean foregroundAppProcess;
    public Boolean deviceIdle;
    public Boolean powerSaveMode;
    @Nullable
    @Override
    public ContentValues toContentValues(ContentValues contentValues) {

        // Each SaveableField is visited, so every column is present in the output even when its
        // value is null.
        for (SaveableField column : SaveableField.values()) {
            Object value = null;
            switch (column) {
                case FOREGROUND_APP_PROCESS:
                    value = foregroundAppProcess;
                    break;
                case IS_DEVICE_IDLE:
                    value = deviceIdle;
                    break;
                case IS_POWER_SAVE_MODE:
                    value = powerSaveMode;
                    break;
            }

            DbUtils.put(contentValues, column.getColumnName(), value);
        }

        return contentValues;
    }

    @Nullable
    @Override
    public ScheduleManager.Event getScheduleEvent() {
        // Returns null instead of an event object.
        return null;
    }

    /**
     * The primitive parameter is boxed into the Boolean field, so after any setter call that
     * column is never null.
     */
    public void setForegroundAppProcess(boolean foregroundAppProcess) {
        this.foregroundAppProcess = foregroundAppProcess;
    }

    public void setDeviceIdle(boolean isDeviceIdle) {
        this.deviceIdle = isDeviceIdle;
    }

    public void setPowerSaveMode(boolean isInPowerSave) {
        this.powerSaveMode = isInPowerSave;
    }

    /**
     * Column names come from name(), so renaming a constant renames its column. The constructor
     * takes the version first even though the fields are declared in the other order.
     */
    public enum SaveableField implements DbField {
        FOREGROUND_APP_PROCESS(3035000, Boolean.class),
        IS_DEVICE_IDLE(3035000, Boolean.class),
        IS_POWER_SAVE_MODE(3035000, Boolean.class);

        public final Class valueType;
        public final int sinceVersion;

        SaveableField(int sinceVersion, Class valueType) {
            this.valueType = valueType;
            this.sinceVersion = sinceVersion;
        }

        @Override
        public int getSinceVersion() {
            return sinceVersion;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }
}
