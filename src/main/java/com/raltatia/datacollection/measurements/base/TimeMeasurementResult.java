/*
 * Holds one long time value and writes it as the TIME column; getScheduleEvent returns
 * ScheduleManager.Event.EMPTY.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.sql.Time;

public class TimeMeasurementResult implements Saveable {
    /**
     * Defaults to 0 if setTimeMillis is never called. It holds either an epoch time or a duration,
     * depending on how TimeMeasurement filled it.
     */
    public long timeMillis;

    @NonNull
    @Override
    public ScheduleManager.Event getScheduleEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    @NonNull
    @Override
    public ContentValues toContentValues(@NonNull ContentValues contentValues) {
        // Every column is visited, but only TIME gets timeMillis and any other constant would get
        // null, so adding a constant means extending this choice.
        for (SaveableField column : SaveableField.values()) {
            DbUtils.put(contentValues, column.getColumnName(),
                    column == SaveableField.TIME ? timeMillis : null);
        }

        return contentValues;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public long getTimeMillis() {
        return timeMillis;
    }


    /**
     * The column name comes from name(), so renaming TIME renames the column; the since-version
     * number is returned by getSinceVersion.
     */
    public enum SaveableField implements DbField {
        TIME(3000000, Time.class);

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
