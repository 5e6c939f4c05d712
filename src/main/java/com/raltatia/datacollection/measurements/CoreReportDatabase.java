/*
 * Keeps the SQLite "reports" table that stores combined report results. getInstance lazily creates
 * the singleton and opens one writable database, which all callers share. The singleton's
 * constructor sets the static DatabaseHelper. saveResult merges SemiVariable values with a
 * result's values and inserts them as one row. DatabaseHelper builds the table from column groups
 * supplied by SemiVariable, CoreMeasurementResult and ReportMeasurementResult. It drops and
 * recreates the table on downgrade, and on upgrade it applies ALTER statements, rebuilding the
 * table if any of them throws.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.base.ReportMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class CoreReportDatabase implements MeasurementDb {

    public static volatile CoreReportDatabase instance;

    @Nullable
    public static DatabaseHelper dbHelper;

    public static volatile SQLiteDatabase database;

    public CoreReportDatabase() {
        dbHelper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    /**
     * <p>
     * Gets the report database, creates and opens a new one if necessary.
     * </p>
     *
     * @return {@link CoreReportDatabase} instance
     */
    public static CoreReportDatabase getInstance() {

        // The unlocked test skips the lock once both the instance and the open database exist.
        // Both checks repeat inside the lock because another thread may have finished the setup in
        // the meantime.
        if (instance == null || database == null) {
            synchronized (CoreReportDatabase.class) {

                if (instance == null)
                    instance = new CoreReportDatabase();

                if (database == null) {
                    // dbHelper is assigned by the constructor, so this relies on an instance
                    // having been created first, as happens just above.
                    database = dbHelper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    @NonNull
    public CoreReportDatabase saveResult(@NonNull CoreReportMeasurementResult result) {

        // SemiVariable values are put first and the result's values after, so a key present in
        // both ends up with the result's value.
        ContentValues cv = result.toContentValues(SemiVariable.putValues(new ContentValues()));

        getDatabase().insert("reports", null, cv);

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

            // SQLiteOpenHelper compares this version with the stored one when the database is
            // opened and calls onUpgrade or onDowngrade if they differ.
            super(context, "reports", null,
                    3044000);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {

            List<String> sqlStatements = new ArrayList<>();

            sqlStatements.add("create table reports (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SemiVariable.getColumnDefinitions()
                    + ","
                    + CoreMeasurementResult.getSaveableFieldNames() + ","
                    + DbUtils.getColumnNameWithDefinitionListFor(ReportMeasurementResult.SaveableField.values())
                    + " )");

            for (String statement : sqlStatements) {
                DbUtils.executeSql(db, statement);
            }
        }

        @Override
        public void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion,
                                int newVersion) {

            DbUtils.executeSql(db, "drop table reports");
            onCreate(db);
        }

        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion,
                              int newVersion) {

            // Statements for columns added between the two versions are gathered first; note the
            // argument order is new version, then old.
            List<String> sqlStatements = CoreMeasurementResult.getSaveableFieldNamesRange(newVersion, oldVersion,
                    "reports");
            sqlStatements.addAll(DbUtils.alterTableStatements(newVersion, oldVersion,
                    "reports", ReportMeasurementResult.SaveableField.values()));
            sqlStatements.addAll(SemiVariable.getUpgradeStatements(newVersion, oldVersion, "reports"));
            try {
                for (String statement : sqlStatements) {
                    db.execSQL(statement);
                }
            } catch (Exception ignored) {

                // Any exception, including one after some ALTERs already ran, drops the table and
                // recreates it with the current schema, discarding stored rows.
                DbUtils.executeSql(db, "drop table reports");
                onCreate(db);
            }
        }
    }
}
