/*
 * Holds one orientation reading as nullable azimuth, pitch and roll values and writes them as
 * three Float columns. setAngles fills the values, and toContentValues maps each SaveableField
 * constant to the matching value.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class OrientationMeasurementResult implements Saveable {

    public Float azimuth;

    public Float pitch;

    public Float roll;

    @Nullable
    @Override
    public ScheduleManager.Event getEvent() {
        return null;
    }

    // Angles in the order produced by SensorManager.getOrientation: azimuth, pitch, roll
    public void setAngles(float[] orientations) {
        // Needs at least three elements; a shorter array throws ArrayIndexOutOfBoundsException
        // before any field is assigned.
        azimuth = orientations[0];
        pitch = orientations[1];
        roll = orientations[2];
    }

    @NonNull
    @Override
    public ContentValues toContentValues(@NonNull ContentValues contentValues) {
        SaveableField[] fields = SaveableField.values();

        for (DbField field : fields) {
            String columnName = field.getColumnName();
            // Stays null for an angle that setAngles never set, for example when no sensor reading
            // arrived before the result was saved.
            Float value = null;

            if (field == SaveableField.PITCH) {
                value = pitch;
            } else if (field == SaveableField.ROLL) {
                value = roll;
            } else if (field == SaveableField.AZIMUTH) {
                value = azimuth;
            }

            // Called once for each of the three constants; how a null value is stored is left to
            // DbUtils.put.
            DbUtils.put(contentValues, columnName, value);
        }

        return contentValues;
    }

    public enum SaveableField implements DbField {
        /**
         * Column names are the constant names. All three constants share version 3000000 and
         * Float.class.
         */
        AZIMUTH(3000000, Float.class),
        PITCH(3000000, Float.class),
        ROLL(3000000, Float.class);

        public final Class valueType;

        public final int version;

        SaveableField(int version, Class valueType) {
            this.valueType = valueType;
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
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
