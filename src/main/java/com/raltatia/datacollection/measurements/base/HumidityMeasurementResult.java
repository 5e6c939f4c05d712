/*
 * Maps a humidity sensor reading onto two database columns, the value and its accuracy, each named
 * after its enum constant.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.utils.DbField;

public class HumidityMeasurementResult extends SensorMeasurementResult {
    @Override
    @NonNull
    public DbField[] getFields() {
        return HumidityDbField.values();
    }
    @Override
    public Object getValue(DbField field) {
        // The cast throws ClassCastException for any field not of HumidityDbField, so only fields
        // from getFields may be passed.
        switch ((HumidityDbField) field) {
            case HUMIDITY:
                return value;
            case HUMIDITY_ACC:
                return accuracy;
            default:
                return null;
        }
    }
    public enum HumidityDbField implements DbField {
        /**
         * Both columns share a 3000000 µs sampling period, that is 3 s; the value is stored as
         * Float and the accuracy as Integer.
         */
        HUMIDITY(3000000, Float.class),
        HUMIDITY_ACC(3000000, Integer.class);
        public final int samplingPeriodUs;
        public final Class type;
        private HumidityDbField(int samplingPeriodUs, Class type) {
            this.type = type;
            this.samplingPeriodUs = samplingPeriodUs;
        }
        @Override
        public int getPeriod() {
            return samplingPeriodUs;
        }
        @Override
        public String getColumnName() {
            return name();
        }
        @Override
        public Class getType() {
            return type;
        }
    }
}
