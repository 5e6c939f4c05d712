/*
 * Defines the columns of an aggregated data-usage table and builds the SQL that creates or
 * upgrades it. Each SaveableField gives DbUtils a column name equal to its enum name, a Java type
 * and the schema version that introduced it. getColumnNames and getCreateTableSql pass all the
 * constants to DbUtils.
 */
package com.raltatia.datacollection.measurements.aggregatedata;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class AggregateDataUsageDbDef {
    /**
     * Enum of fields in schema, minimum schema version it was added to and field type
     *
     * @see DbField
     */
    public enum SaveableField implements DbField {
        /**
         * Every column here is tagged 3012000. Because getFieldName returns name(), renaming a
         * constant also renames its database column.
         */
        TIME(3012000, Long.class),
        NETWORK_CONNECTION_TYPE(3012000, String.class),
        DIRECTION(3012000, String.class),
        MIN(3012000, Long.class),
        MAX(3012000, Long.class),
        TOTAL(3012000, Long.class);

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

    public static String getColumnNames() {
        return DbUtils.buildColumnDefinitions(SaveableField.values());
    }

    @NonNull
    public static List<String> getCreateTableSql(int previousVersion, int currentVersion, String tableName) {
        // The branch depends only on currentVersion. For example, 3011000 yields one CREATE TABLE
        // statement with an autoincrement _id plus every column. A value of 3012000 or above
        // delegates to DbUtils.alterTableStatements with both versions and returns its list.
        if (currentVersion < 3012000) {
            String sqlQuery = "CREATE TABLE " + tableName + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + DbUtils.buildColumnDefinitions(SaveableField.values())
                    + " )";
            List<String> queries = new ArrayList<>();
            queries.add(sqlQuery);
            return queries;
        } else {
            return DbUtils.alterTableStatements(previousVersion, currentVersion, tableName, SaveableField.values());
        }
    }
}
