/*
 * Stores combined core-and-UDP results in one SQLite table named "udp", reached through a single
 * shared instance. The table's columns come from four sources: the SemiVariable columns, the core
 * measurement's saveable fields, the UDP SaveableField enum and the public IP columns. onCreate
 * and onUpgrade must list the same sources, or fresh and upgraded installs end up with different
 * columns. insert turns a CoreUdpMeasurementResult into one row after the SemiVariable values have
 * been filled in.
 */
package com.raltatia.datacollection.measurements.udptest;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.CoreMeasurementResult;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class CoreUdpDatabase implements MeasurementDb {

    /**
     * Writable handle opened once in the constructor and handed to every caller through
     * getDatabase.
     */
    public SQLiteDatabase database;

    /**
     * Holder idiom: Java class initialization builds the instance on first access to
     * InstanceHolder.instance, so the constructor, and its need for the SDK context, runs lazily
     * and only once.
     */
    public static final class InstanceHolder {
        public static final CoreUdpDatabase instance = new CoreUdpDatabase();
    }

    /**
     * Opens the database eagerly, so RaltaTiaNdcSdk.context must already be set before the first
     * instance is created.
     */
    public CoreUdpDatabase() {
        DatabaseHelper helper = new DatabaseHelper(RaltaTiaNdcSdk.context);
        database = helper.getWritableDatabase();
    }

    @NonNull
    public CoreUdpDatabase insert(@NonNull CoreUdpMeasurementResult result) {
        // SemiVariable values are written first and the result's own fill runs after them, so any
        // key that both write ends up with the result's value.
        ContentValues values = result.fillContentValues(SemiVariable.fillContentValues(new ContentValues()));

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, and that return value
        // is ignored here; returning this lets inserts be chained.
        database.insert("udp", null, values);
        return this;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Schema version for SQLiteOpenHelper; raising it makes the helper call onUpgrade with
            // the stored version as oldVersion. Field versions use the same scale, for example the
            // UDP fields tagged 3034000 sit below this 3044000.
            super(context, "udp", null,
                    3044000);
        }

        // Method is called during creation of the database
        @Override
        public void onCreate(@NonNull SQLiteDatabase database) {
            DbUtils.executeSql(database, "create table udp (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    SemiVariable.getColumnNames() + "," +
                    CoreMeasurementResult.getSaveableFieldNames() + "," +
                    DbUtils.buildColumnDefinitions(UdpMeasurementResult.SaveableField.values()) + "," +
                    PublicIpMeasurementResult.getColumnNames()
                    + " )");
        }

        // Runs the statements for the columns added between the two versions;
        // drops and recreates the table if any of them fails
        @Override
        public void onUpgrade(@NonNull SQLiteDatabase database, int oldVersion, int newVersion) {
            try {
                // Note the argument order, newVersion before oldVersion, which is repeated in
                // every call below. The list returned here is extended with addAll, so it has to
                // be a modifiable list.
                List<String> columnsToCreate = CoreMeasurementResult.getSaveableFieldNamesRange(newVersion, oldVersion, "udp");
                columnsToCreate.addAll(DbUtils.alterTableStatements(newVersion, oldVersion, "udp", UdpMeasurementResult.SaveableField.values()));
                columnsToCreate.addAll(PublicIpMeasurementResult.getColumnNamesFor(newVersion, oldVersion, "udp"));
                columnsToCreate.addAll(SemiVariable.getColumnNamesFor(newVersion, oldVersion, "udp"));
                for (String columnToCreate : columnsToCreate) {
                    database.execSQL(columnToCreate);
                }
            } catch (SQLException e) {
                // The drop throws away every stored row, and onCreate then builds the table again
                // with the current column set.
                DbUtils.executeSql(database, "drop table udp");
                onCreate(database);
            }
        }

        @Override
        public void onDowngrade(@NonNull SQLiteDatabase database, int oldVersion, int newVersion) {
            // Any downgrade discards the table and its rows, because the stored schema is newer
            // than the one this code describes.
            DbUtils.executeSql(database, "drop table udp");
            onCreate(database);
        }
    }
}
