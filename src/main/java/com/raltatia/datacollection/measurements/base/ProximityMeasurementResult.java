/*
 * Exposes the inherited proximity reading and its accuracy as two columns, PROXIMITY and
 * PROXIMITY_ACC, which both report version code 3025000. getFields hands callers the column list,
 * and getValue supplies the value for each column.
 */
package com.raltatia.datacollection.measurements.base;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.utils.DbField;

public class ProximityMeasurementResult extends SensorMeasurementResult {

    @Override
    public Object getValue(DbField field) {
        // Only ProximityDbField constants are accepted, because any other DbField type throws
        // ClassCastException here. Any constant without a case falls to the default null.
        switch ((ProximityDbField) field) {
            case PROXIMITY:
                return value;
            case PROXIMITY_ACC:
                return accuracy;
            default:
                return null;
        }
    }

    @NonNull
    @Override
    public DbField[] getFields() {
        return ProximityDbField.values();
    }

    public enum ProximityDbField implements DbField {
        PROXIMITY(3025000, Float.class),
        PROXIMITY_ACC(3025000, Float.class);

        public final int addedVersionCode;
        public final Class type;

        ProximityDbField(int addedVersionCode, Class type) {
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
