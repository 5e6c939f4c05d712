/*
 * Defines the columns shared by saved tables, each with a numeric id and a Java type. The column
 * name is the constant's own name. MeasurementDatabase puts these columns ahead of the cell-scan
 * fields in the cell_scan table.
 */
package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.utils.DbField;

public class GeneralDbFields {
    public enum SaveableField implements DbField {
        NAME(3000000, String.class),
        SESSION_INTERRUPTED(3000000, Boolean.class);

        public final Class type;
        public final int dbFieldId;

        SaveableField(int dbFieldId, Class type) {
            this.type = type;
            this.dbFieldId = dbFieldId;
        }

        @Override
        public int getDbFieldId() {
            return dbFieldId;
        }

        @Override
        public String getFieldName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }
    }
}
