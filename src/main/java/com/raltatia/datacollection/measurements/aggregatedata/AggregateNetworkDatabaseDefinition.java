/*
 * Lists the columns of an aggregated network table, each with the schema version that added it and
 * its Java type, for use through the DbField interface. TIME, NETWORK_TYPE and SAMPLES carry 4016
 * and the other three carry 4036; each column name equals its constant name.
 */
package com.raltatia.datacollection.measurements.aggregatedata;

import com.raltatia.datacollection.utils.DbField;

public class AggregateNetworkDatabaseDefinition {

    public enum SaveableField implements DbField {
        TIME(4016, Long.class),
        NETWORK_TYPE(4016, String.class),
        NETWORK_TYPE_INT(4036, String.class),
        SS_STATE(4036, Integer.class),
        SS_ROAMING(4036, Integer.class),
        SAMPLES(4016, Long.class);

        SaveableField(int sinceVersion, Class type) {
            fieldType = type;
            this.sinceVersion = sinceVersion;
        }

        public final Class fieldType;
        public final int sinceVersion;

        @Override
        public Class getType() {
            return fieldType;
        }

        @Override
        public int getSinceVersion() {
            return sinceVersion;
        }

        @Override
        public String getFieldName() {
            return name();
        }
    }
}
