/*
 * Manages the SQLite store for measurements. A singleton opens it through a helper that creates
 * and migrates seven tables: cell scans, composite measurements, and hourly and daily aggregates
 * of network type and data usage. Insert methods turn Saveable objects into ContentValues rows.
 * updateAggregateDbs folds a range of composite_measurements ids into the aggregate tables, then
 * deletes aggregate rows that are past their retention window. The instance, helper and open
 * database are static fields, and getInstance fills them. The insert, prune and count methods read
 * the static database, so getInstance must run first.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.aggregatedata.AggregateDataUsageDbDef;
import com.raltatia.datacollection.measurements.aggregatedata.AggregateNetworkDatabaseDefinition;
import com.raltatia.datacollection.measurements.aggregatedata.AggregateNetworkDatabaseDefinition.SaveableField;
import com.raltatia.datacollection.measurements.base.SingleCellScanMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementDatabase implements MeasurementDb {

    public static volatile MeasurementDatabase instance;
    @Nullable
    public static DatabaseHelper helper;
    /**
     * Null until getInstance opens it through the helper. After that, every instance method shares
     * it.
     */
    public static volatile SQLiteDatabase database;

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // The database version is the last constructor argument. A stored version that differs
            // from it makes SQLiteOpenHelper call onUpgrade or onDowngrade when the database is
            // opened.
            super(context, "measurements", null, 3044000);
        }

        @Override
        public void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            // A downgrade reuses the upgrade path, with newVersion lower than oldVersion. If that
            // throws SQLException, it ends in the same drop-and-recreate fallback.
            onUpgrade(db,oldVersion,newVersion);
        }
        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            // Column-adding statements for composite_measurements are collected for the version
            // range from two sources, CoreMeasurementResult fields and SemiVariable columns. Both
            // helpers take newVersion before oldVersion.
            List<String> statements = CoreMeasurementResult.getSaveableFieldNamesRange(
                    newVersion, oldVersion, "composite_measurements");
            statements.addAll(SemiVariable.getUpgradeStatements(newVersion, oldVersion, "composite_measurements"));

            // An SQLException from any step below skips the rest and goes to the catch. The catch
            // drops all seven tables and rebuilds them empty, so a failed migration loses stored
            // rows rather than keeping a partial schema.
            try {
                execAll(db, statements);

                execAll(db, DbUtils.alterTableStatements(
                        newVersion, oldVersion, "cell_scan", SingleCellScanMeasurementResult.SaveableField.values()));

                execAll(db, DbUtils.alterTableStatements(
                        newVersion, oldVersion, "network_type_hour",
                        AggregateNetworkDatabaseDefinition.SaveableField.values()));
                execAll(db, DbUtils.alterTableStatements(
                        newVersion, oldVersion, "network_type_day",
                        AggregateNetworkDatabaseDefinition.SaveableField.values()));

                execAll(db, AggregateDataUsageDbDef.getCreateTableSql(newVersion, oldVersion, "data_use_hour"));
                execAll(db, AggregateDataUsageDbDef.getCreateTableSql(newVersion, oldVersion, "data_use_day"));

                // wifi_scan is dropped on every successful upgrade, and onCreate never creates it
                // again.
                DbUtils.executeSql(db, "drop table if exists " + "wifi_scan");
            } catch (SQLException e) {
                // Schema could not be migrated: drop everything and start again
                for (String tableName : new String[]{
                        "wifi_scan",
                        "cell_scan",
                        "composite_measurements",
                        "network_type_hour",
                        "network_type_day",
                        "data_use_hour",
                        "data_use_day"
                }) {
                    DbUtils.executeSql(db, "drop table if exists " + tableName);
                }
                // Recreates the six current tables empty. wifi_scan, dropped just above, is not
                // among them.
                onCreate(db);
            }
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {

            List<String> createTablesSql = new ArrayList<>();

            // cell_scan holds the general columns (NAME, SESSION_INTERRUPTED) followed by the
            // cell-scan columns, after an autoincrement _id.
            createTablesSql.add(
                    "create table " + "cell_scan" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    DbUtils.buildColumnDefinitions(GeneralDbFields.SaveableField.values()) + ", " +
                    DbUtils.buildColumnDefinitions(SingleCellScanMeasurementResult.SaveableField.values()) + " )"
            );

            createTablesSql.add(new StringBuilder()
                    .append("create table ").append("composite_measurements")
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append(SemiVariable.getColumnDefinitions())
                    .append(",").append(CoreMeasurementResult.getSaveableFieldNames())
                    .append(" )").toString());

            // The hourly and daily network-type tables share one column layout, and so do the two
            // data-usage tables. This lets the aggregation code treat each pair the same way,
            // changing only the table name and the bucket size.
            String aggregateNetworkTypeTable = " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    DbUtils.buildColumnDefinitions(AggregateNetworkDatabaseDefinition.SaveableField.values()) + " )";

            createTablesSql.add("create table " + "network_type_hour" + aggregateNetworkTypeTable);
            createTablesSql.add("create table " + "network_type_day" + aggregateNetworkTypeTable);

            String aggregateDataUsageTable = " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + AggregateDataUsageDbDef.getColumnNames() + " )";

            createTablesSql.add("create table " + "data_use_hour" + aggregateDataUsageTable);
            createTablesSql.add("create table " + "data_use_day" + aggregateDataUsageTable);

            for (String createTableSql : createTablesSql) {
                DbUtils.executeSql(db, createTableSql);
            }
        }

        /**
         * Calls db.execSQL directly, so the first failing statement throws SQLException up to
         * onUpgrade's catch, and the remaining statements do not run.
         */
        public final void execAll(@NonNull SQLiteDatabase db, @NonNull List<String> statements) throws SQLException {
            for (String statement : statements) {
                db.execSQL(statement);
            }
        }
    }

    public MeasurementDatabase() {
        // The helper is static and replaced on each construction. getInstance constructs at most
        // one instance under its lock.
        helper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    /**
     * Uses double-checked locking on the volatile fields. The instance and the open database are
     * checked separately inside the lock. If the instance exists but database is null, only the
     * database is reopened, through the existing helper, with no new instance.
     */
    public static MeasurementDatabase getInstance() {
        if (MeasurementDatabase.instance == null || database == null) {
            synchronized (MeasurementDatabase.class) {
                if (MeasurementDatabase.instance == null) {
                    MeasurementDatabase.instance = new MeasurementDatabase();
                }
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }
        return MeasurementDatabase.instance;
    }

    public static class AggregateNetworkStats {}
    public static class StatsQuery {}

    public static class AggregateDataUsage {
        public enum Direction {DOWNLOAD, UPLOAD}
    }

    /**
     * ALL_TIME has no bucket size of its own. The aggregation switches treat it as DAY, and
     * getCountFromCore turns it into TIME>0.
     */
    public enum Timeframe {HOUR, DAY, ALL_TIME}
    
    @NonNull
    public MeasurementDatabase insertMeasurement(@NonNull GenericMeasurementResult generic) {
        // SemiVariable columns are put first and the result's own columns after them.
        // ContentValues.put replaces an existing key, so the result's value wins on a shared
        // column name.
        ContentValues contentValues = generic.putContentValues(SemiVariable.addToContentValues(new ContentValues()));
        database.insert("composite_measurements", null, contentValues);
        return this;
    }

    @NonNull
    public MeasurementDatabase insertCellScans(@NonNull List<Saveable> cellScans) {
        for (Saveable cellScan : cellScans) {
            // Each scan gets a fresh ContentValues, so columns from one scan never carry into the
            // next row.
            ContentValues contentValues = cellScan.putContentValues(new ContentValues());
            database.insert("cell_scan", null, contentValues);
        }
        return this;
    }

    /**
     * minId must not exceed maxId, or IllegalStateException is thrown. Equal ids aggregate a
     * single row. The id bounds are inclusive, and counts are added on top of existing aggregates,
     * so each id range should be passed only once.
     */
    public void updateAggregateDbs(@NonNull SQLiteDatabase db, int minId, int maxId) {
        if (minId > maxId) {
            throw new IllegalStateException("updateAggregateDbs: min>max");
        }

        aggregateNetworkType(db, minId, maxId, "network_type_day", Timeframe.DAY);
        aggregateNetworkType(db, minId, maxId, "network_type_hour", Timeframe.HOUR);

        updateDataUsageAggregates(db, minId, maxId, "data_use_day", Timeframe.DAY);
        updateDataUsageAggregates(db, minId, maxId, "data_use_hour", Timeframe.HOUR);

        // Pruning runs after aggregation. Daily tables keep 31 days and hourly tables keep one
        // day, measured from now.
        deleteOldRows("network_type_day", 86400000L);
        deleteOldRows("network_type_hour", 3600000L);

        deleteOldRows("data_use_day", 86400000L);
        deleteOldRows("data_use_hour", 3600000L);
    }

    /**
     * Copies the existing aggregate rows into a temp table and appends new counts for the id
     * range, bucketed by time. It then rebuilds the table with one row per bucket and key, with
     * SAMPLES summed. For example, an existing row with SAMPLES 5 plus 3 new matching rows gives a
     * single row with SAMPLES 8. Rows with CALL_STATE of 1 or more are left out, but a null
     * CALL_STATE is counted.
     */
    public final void aggregateNetworkType(@NonNull SQLiteDatabase db, int minId, int maxId, String tableName, @NonNull Timeframe timeframe) {
        long resolution;
        switch (timeframe) {
            case HOUR:
                resolution = 3600000L;
                break;
            // default sits before DAY, so any timeframe other than HOUR, including ALL_TIME, uses
            // the daily bucket size.
            default:
            case DAY:
                resolution = 86400000L;
                break;
        }

        String tempTableName = tableName + "_temp";
        // Drops a temp table left over from an earlier run so the create below starts from the
        // current rows only.
        DbUtils.executeSql(db, "drop table if exists " + tempTableName + ";");

        DbUtils.executeSql(db, "create table if not exists " + tempTableName
                + " as select _id, TIME, NETWORK_TYPE, NETWORK_TYPE_INT, SS_STATE, SS_ROAMING, SAMPLES"
                + " from " + tableName + ";");

        // The time is floored to its bucket start. With hourly resolution, TIME 7265000 gives
        // cast(7265000/3600000)=2, and 2*3600000 = 7200000. Math.round widens the long to float
        // and returns an int. Both bucket sizes are exact in float, so the multiplier equals
        // resolution. Columns 2 to 6 (bucket time, network type, type int, state, roaming) form
        // the group key.
        DbUtils.executeSql(db, "insert into " + tempTableName + " select null," + Math.round(resolution) + "*(cast(" + SaveableField.TIME + "/" + resolution + " as integer)), "
                + SaveableField.NETWORK_TYPE + ", " + SaveableField.NETWORK_TYPE_INT + ", " + SaveableField.SS_STATE + ", "
                + SaveableField.SS_ROAMING + ", count(*)"
                + " from composite_measurements where _id>=" + minId + " and _id<=" + maxId + " and "
                + "(CALL_STATE<1 or CALL_STATE is null) group by 2,3,4,5,6;");

        // The old rows are already in the temp table, so clearing here and re-inserting the sums
        // below loses nothing. The new rows get fresh _id values.
        DbUtils.executeSql(db, "delete from " + tableName + ";");

        DbUtils.executeSql(db, "insert into " + tableName + " (_id, TIME,NETWORK_TYPE,NETWORK_TYPE_INT,SS_STATE,SS_ROAMING,SAMPLES)  select null,"
                + SaveableField.TIME + ", " + SaveableField.NETWORK_TYPE + ", " + SaveableField.NETWORK_TYPE_INT + ", " + SaveableField.SS_STATE + ", "
                + SaveableField.SS_ROAMING + ", sum(" + AggregateNetworkDatabaseDefinition.SaveableField.SAMPLES + ") "
                + "from " + tempTableName + " group by 2,3,4,5,6;");

        DbUtils.executeSql(db, "drop table " + tempTableName + ";");
    }

    /**
     * Deletes rows whose TIME falls before a cutoff, then vacuums. A downsamplingRes of exactly
     * 86400000 keeps 31 days (2678400000 ms = 31 × 86400000). Any other value keeps one day. It
     * always acts on the static database, whichever db the caller aggregated into.
     */
    public final void deleteOldRows(String table, long downsamplingRes) {
        long dyn_offset;
        long current_time_compensated = System.currentTimeMillis();
        if (86400000L == downsamplingRes) {
            // Daily tables keep 31 days of data
            dyn_offset = current_time_compensated - 2678400000L;
        } else {
            // Hourly tables keep one day of data
            dyn_offset = current_time_compensated - 86400000L;
        }

        DbUtils.executeSql(database, "delete from " + table + " where " +
                SaveableField.TIME + "< " + dyn_offset);
        // The vacuum runs after every call, so updateAggregateDbs vacuums four times in a row.
        DbUtils.vacuum(database);
    }

    /**
     * Copies aggregated network type rows from the cursor into the hourly or daily table.
     */
    @Expose
    public void addAggregateDataFromCursor(@NonNull Cursor cursor, Timeframe timeframe) {
        // Any timeframe other than HOUR, including null and ALL_TIME, writes to the daily table.
        String tableName = timeframe == Timeframe.HOUR ?
                "network_type_hour" : "network_type_day";

        // An empty cursor inserts nothing. The cursor is not closed here in any case, so closing
        // it is up to the caller.
        if (!cursor.moveToFirst()) {
            return;
        }

        do {
            // The cursor columns must be, in order: time, network type text, state, roaming and
            // sample count. NETWORK_TYPE_INT is not written. A null type string becomes the text
            // null through String.valueOf before it is escaped.
            DbUtils.executeSql(database, "insert into " + tableName + " ("
                    + SaveableField.TIME + ","
                    + SaveableField.NETWORK_TYPE + ","
                    + SaveableField.SS_STATE + ","
                    + SaveableField.SS_ROAMING + ","
                    + AggregateNetworkDatabaseDefinition.SaveableField.SAMPLES
                    + ") values ("
                    + cursor.getLong(0) + ","
                    + DatabaseUtils.sqlEscapeString(String.valueOf(cursor.getString(1))) + ","
                    + cursor.getInt(2) + ","
                    + cursor.getInt(3) + ","
                    + cursor.getLong(4)
                    + ")");
        } while (cursor.moveToNext());
    }

    /**
     * Tracks cumulative byte counters per bucket. Existing rows are copied to a temp table. Then,
     * for each of the two directions and two connection types, the minimum and maximum of the
     * matching counter column in the id range are appended, with TOTAL null. Finally the table is
     * rebuilt with each bucket's total derived from the previous bucket.
     */
    public static void updateDataUsageAggregates(
            @NonNull SQLiteDatabase db,
            int minId,
            int maxId,
            String tableName,
            @NonNull Timeframe timeframe) {

        long resolution;
        switch (timeframe) {
            case HOUR:
                resolution = 3600000L;
                break;
            default:
            case DAY:
                resolution = 86400000L;
                break;
        }

        String tempTableName = tableName + "_temp";
        DbUtils.executeSql(db, "drop table if exists " + tempTableName + ";");

        DbUtils.executeSql(db, "create table " + tempTableName + " as select "
                + "_id, TIME, NETWORK_CONNECTION_TYPE, DIRECTION, MIN, MAX, TOTAL from " + tableName + ";");

        // Direction names map to the TX or RX part of the counter column name. For example, UPLOAD
        // on WIFI reads DT_TOT_TX_BYTES_WIFI.
        final Map<String, String> traffic_direction_names = new HashMap<>();
        traffic_direction_names.put(AggregateDataUsage.Direction.UPLOAD.name(), "TX");
        traffic_direction_names.put(AggregateDataUsage.Direction.DOWNLOAD.name(), "RX");

        final Map<String, String> network_connection_type = new HashMap<>();
        // Keys are ConnectivityManager type constants held as strings. They are written into the
        // SQL as bare numbers for NETWORK_CONNECTION_TYPE. Map iteration order does not matter,
        // because each pair runs as its own insert.
        network_connection_type.put(String.valueOf(ConnectivityManager.TYPE_MOBILE), "CELL");
        network_connection_type.put(String.valueOf(ConnectivityManager.TYPE_WIFI), "WIFI");

        for (String direction : traffic_direction_names.keySet()) {
            for (String ncType : network_connection_type.keySet()) {
                String connNameString = network_connection_type.get(ncType);
                String directionString = traffic_direction_names.get(direction);
                String aggregationQuery = "insert into " + tempTableName + " select " + "null,  "
                        + Math.round(resolution) + "*(cast(TIME/" + resolution + " as integer)),  "
                        + ncType + " as NETWORK_CONNECTION_TYPE,  "
                        + "\"" + direction + "\" as DIRECTION,  "
                        + "min(DT_TOT_" + directionString + "_BYTES_" + connNameString + "),  "
                        + "max(DT_TOT_" + directionString + "_BYTES_" + connNameString + "),  "
                        + "null from composite_measurements where " + "_id>=" + minId + " and _id<=" + maxId
                        + " group by 2," + "3," + "4;";

                // Rows with a null counter add nothing to min or max. A bucket whose rows are all
                // null therefore gets null MIN and MAX.
                DbUtils.executeSql(db, aggregationQuery);
            }
        }

        // The data is now in the temp table. Clean the working table and compute the exact values.
        DbUtils.executeSql(db, "delete from " + tableName + ";");

        // Rows of one bucket, from an earlier run and from this one, are combined first. If the
        // preceding period has a maximum, the total is counted from it; otherwise it is counted
        // from this period's minimum.
        String buckets = "(select TIME, NETWORK_CONNECTION_TYPE, DIRECTION, min(MIN) as MIN, max(MAX) as MAX"
                + " from " + tempTableName + " group by 1, 2, 3)";
        // The stored MIN is the previous bucket's MAX when one exists. If the previous MAX exceeds
        // the current MAX, the total falls back to the current MIN. For example, take an hourly
        // bucket with MIN 1200 and MAX 1500. If the previous hour's MAX is 1000, the row stores
        // MIN 1000 and TOTAL 500. If the previous MAX is 2000, TOTAL is 1500 − 1200 = 300.
        DbUtils.executeSql(db, "insert into " + tableName
                + " (_id, TIME, NETWORK_CONNECTION_TYPE, DIRECTION, MIN, MAX, TOTAL)"
                + " select null, bbb.TIME, bbb.NETWORK_CONNECTION_TYPE, bbb.DIRECTION,"
                + " case when aaa.MAX is null then bbb.MIN else aaa.MAX end, bbb.MAX,"
                + " bbb.MAX - (case when (aaa.MAX is null or (aaa.MAX>bbb.MAX)) then bbb.MIN else aaa.MAX end)"
                + " from " + buckets + " bbb  left join  " + buckets
                + " aaa on bbb.time = aaa.time+" + resolution
                + " and bbb.DIRECTION = aaa.DIRECTION  and bbb.NETWORK_CONNECTION_TYPE = aaa.NETWORK_CONNECTION_TYPE  group by 2,3,4;");

        // clean up the temp working table
        DbUtils.executeSql(db, "drop table " + tempTableName + ";");
    }

    @Expose
    public long getCountFromCore(@NonNull Timeframe timeframe) throws SQLException {
        // The window is measured back from now. HOUR counts rows newer than one hour, DAY rows
        // newer than one day, and ALL_TIME every row with TIME above 0, so a TIME of 0 or null is
        // never counted.
        long current_time_compensated = System.currentTimeMillis();
        String where = "TIME" + ">";
        switch (timeframe) {
            case HOUR:
                where += current_time_compensated - 3600000L;
                break;
            case DAY:
                where += current_time_compensated - 86400000L;
                break;
            case ALL_TIME:
                where += 0;
                break;
        }

        SQLiteStatement statement = database.compileStatement(
                new StringBuilder()
                        .append("select count(*) from ")
                        .append("composite_measurements")
                        .append(" where ")
                        .append(where)
                        .toString());
        // count(*) always returns exactly one row, so simpleQueryForLong has a value to read. The
        // finally block closes the compiled statement even when the query throws.
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }
}
