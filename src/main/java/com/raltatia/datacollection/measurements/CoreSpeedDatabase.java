/*
 * Keeps the SQLite "speed" table that stores speed test results. getInstance lazily creates the
 * singleton and opens one writable database, which all callers share. The singleton's constructor
 * sets the static DatabaseHelper. saveResult merges SemiVariable values with a result's values and
 * inserts them as one row. DatabaseHelper builds the table from column groups given by
 * SemiVariable, CoreMeasurementResult, SpeedMeasurementResult and PublicIpMeasurementResult.
 * Downgrades always drop and recreate the table. Upgrades apply ALTER statements and rebuild the
 * table on an SQLException.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurementResult;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class CoreSpeedDatabase implements MeasurementDb {

    public static volatile CoreSpeedDatabase instance;

    @Nullable
    public static DatabaseHelper dbHelper;

    public static volatile SQLiteDatabase database;

    public CoreSpeedDatabase() {
        dbHelper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    /**
     * <p>
     * Gets a Speed database, creates and opens a new one if necessary.
     * </p>
     *
     * @return {@link CoreSpeedDatabase} instance
     */
    public static CoreSpeedDatabase getInstance() {

        // The unlocked test skips the lock once both the instance and the open database exist.
        // Both checks repeat inside the lock because another thread may have completed setup
        // meanwhile.
        if (instance == null || database == null) {
            synchronized (CoreSpeedDatabase.class) {

                if (instance == null)
                    instance = new CoreSpeedDatabase();

                if (database == null) {
                    // dbHelper is assigned by the constructor, so an instance must exist before
                    // this runs, which the preceding check ensures.
                    database = dbHelper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    @NonNull
    public CoreSpeedDatabase saveResult(@NonNull CoreSpeedMeasurementResult result) {

        // SemiVariable values go in first and the speed result's values after, so a shared key
        // keeps the speed result's value.
        ContentValues cv = result.putInto(SemiVariable.putValues(new ContentValues()));

        getDatabase().insert("speed", null, cv);

        return this;
    }

    @Override
    public SQLiteDatabase getDatabase() {

        return database;
    }

    /**
     * A helper class to manage database creation and version management.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {

            // SQLiteOpenHelper compares this version with the stored one on open and calls
            // onUpgrade or onDowngrade when they differ.
            super(context, "speed", null,
                    3044000);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {

            List<String> sqlStatements = new ArrayList<>();

            // Columns are _id followed by four groups, in the order SemiVariable,
            // CoreMeasurementResult, SpeedMeasurementResult, PublicIpMeasurementResult; the
            // upgrade path adds columns from the same groups.
            sqlStatements.add("create table speed (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SemiVariable.getColumnDefinitions()
                    + ","
                    + CoreMeasurementResult.getSaveableFieldNames() + ","
                    + DbUtils.getColumnNameWithDefinitionListFor(SpeedMeasurementResult.SaveableField.values())
                    + ","
                    + PublicIpMeasurementResult.getColumnNames()
                    + " )");

            for (String statement : sqlStatements) {
                DbUtils.executeSql(db, statement);
            }
        }

        @Override
        public void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion,
                                int newVersion) {

            // Any downgrade discards every stored speed row, because the table is dropped before
            // being recreated.
            DbUtils.executeSql(db, "drop table speed");
            onCreate(db);
        }

        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion,
                              int newVersion) {

            // Building the statement list is also inside the try, so an SQLException raised there
            // triggers the rebuild too. Only SQLException is caught; any other exception leaves
            // onUpgrade.
            try {
                List<String> sqlStatements = CoreMeasurementResult.getSaveableFieldNamesRange(newVersion, oldVersion,
                        "speed");

                sqlStatements.addAll(DbUtils.alterTableStatements(newVersion, oldVersion,
                        "speed",
                        SpeedMeasurementResult.SaveableField.values()));

                // Adds statements for public IP columns introduced between the old and new
                // versions.
                sqlStatements.addAll(PublicIpMeasurementResult.getColumnNamesFor(
                        newVersion,
                        oldVersion,
                        "speed"));

                sqlStatements.addAll(SemiVariable.getUpgradeStatements(newVersion, oldVersion, "speed"));

                for (String statement : sqlStatements) {
                    db.execSQL(statement);
                }
            } catch (SQLException ignored) {

                // Drops the table, losing all stored rows, and recreates it with the current full
                // schema.
                DbUtils.executeSql(db, "drop table speed");
                onCreate(db);
            }
        }
    }
}
