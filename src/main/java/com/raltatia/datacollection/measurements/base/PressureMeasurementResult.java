/*
 * Maps the pressure reading and its accuracy, both inherited from SensorMeasurementResult, onto
 * two columns named after the PressureDbField constants. getFields gives callers that column list,
 * getValue supplies each value, and both columns report version code 3000000.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.utils.DbField;

public class PressureMeasurementResult extends SensorMeasurementResult {

    @Override
    public Object getValue(DbField field) {
        // Only PressureDbField constants are accepted, because another DbField type fails the
        // cast. PRESSURE returns the reading and PRESSURE_ACC the accuracy, while the default null
        // covers any constant added without a case.
        switch ((PressureDbField) field) {
            case PRESSURE:
                return value;
            case PRESSURE_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    @Override
    @NonNull
    public DbField[] getFields() {
        return PressureDbField.values();
    }

    public enum PressureDbField implements DbField {
        PRESSURE(3000000, Float.class),
        PRESSURE_ACC(3000000, Integer.class);

        public final int addedVersionCode;
        public final Class type;

        PressureDbField(int addedVersionCode, Class type) {
            this.type = type;
            this.addedVersionCode = addedVersionCode;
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
