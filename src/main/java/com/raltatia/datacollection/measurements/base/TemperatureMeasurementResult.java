/*
 * Maps the inherited sensor value and accuracy to the TEMPERATURE and TEMPERATURE_ACC columns.
 * getFields lists the columns and getValue supplies each one's value.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.utils.DbField;

public class TemperatureMeasurementResult extends SensorMeasurementResult {

    @Override
    public Object getValue(DbField dbField) {
        // The cast throws ClassCastException for a DbField that is not a TemperatureDbField.
        switch ((TemperatureDbField) dbField) {
            case TEMPERATURE:
                return value;
            case TEMPERATURE_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    @NonNull
    @Override
    public DbField[] getFields() {
        return TemperatureDbField.values();
    }

    /**
     * Column names come from name(), so renaming a constant renames its column. Each constant
     * pairs a since-version number with a value type.
     */
    public enum TemperatureDbField implements DbField {
        TEMPERATURE(3000000, Float.class),
        TEMPERATURE_ACC(3000000, Integer.class);

        public final int sinceVersion;
        public final Class valueType;

        TemperatureDbField(int sinceVersion, Class valueType) {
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
