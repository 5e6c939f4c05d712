/*
 * Owns the static SQLite database that holds the video table, opened lazily through a
 * double-checked singleton. save merges the SemiVariable columns with a
 * CoreVideoMeasurementResult's values and inserts one row. DatabaseHelper builds the table from
 * the core, video, public IP and SemiVariable column sets, adds columns from the same sets on
 * upgrade, and drops and recreates the table when an upgrade fails or the version goes down.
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
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.videotest.VideoMeasurementResult;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class CoreVideoDatabase implements MeasurementDb {
    public static volatile SQLiteDatabase database;
    @Nullable
    public static DatabaseHelper helper;
    public static volatile CoreVideoDatabase instance;

    /**
     * Each construction replaces the static helper; getInstance constructs only once.
     */
    public CoreVideoDatabase() {
        helper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    public static CoreVideoDatabase getInstance() {
        // Double-checked init; the outer check has no lock, so the fields are volatile.
        if (instance == null || database == null) {
            synchronized (CoreVideoDatabase.class) {
                if (instance == null) {
                    instance = new CoreVideoDatabase();
                }

                // This also reopens the database when an instance already exists but the database
                // field is still null.
                if (database == null) {
                    database = helper.getWritableDatabase();
                }
            }
        }

        return instance;
    }

    @NonNull
    public CoreVideoDatabase save(@NonNull CoreVideoMeasurementResult result) {
        ContentValues cv = new ContentValues();
        // SemiVariable columns go in first, so a result value under the same key overwrites them.
        cv = SemiVariable.addValues(cv);

        cv = result.putInto(cv);

        // Uses the static database opened in getInstance, so getInstance must have run first.
        database.insert("video", null, cv);
        return this;
    }

    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context c) {

            super(c, "video", null, 3044000);
        }

        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            final List<String> commands = new ArrayList<>();

            // Columns run _id, SemiVariable, core, video, then public IP; onUpgrade draws its new
            // columns from the same four sources.
            final String sqlTable = "create table video" + " (_id INTEGER " +
                    "PRIMARY KEY AUTOINCREMENT," + SemiVariable.getColumnDefinitions() + ","
                    + CoreMeasurementResult.getSaveableFieldNames()
                    + "," + DbUtils.buildColumnDefinitions(VideoMeasurementResult.SaveableField.values())
                    + "," + PublicIpMeasurementResult.getColumnNames() + " )";
            commands.add(sqlTable);

            for (String command : commands) {
                DbUtils.executeSql(db, command);
            }
        }

        @Override
        public void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            // Moving to a lower version drops the video table and all its rows before recreating
            // it.
            DbUtils.executeSql(db, "drop table video");
            onCreate(db);
        }

        /**
         * Maintain databases through updates:
         * - new columns appended to the end for each prior version schema
         * - if attaching columns unsuccessful - drop current tables, create new - DATA LOSS
         */
        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            try {
                // prepare list of SQL statements to run
                final List<String> updateCommands = CoreMeasurementResult.getSaveableFieldNamesRange(newVersion, oldVersion, "video");
                updateCommands.addAll(DbUtils.alterTableStatements(newVersion, oldVersion, "video", VideoMeasurementResult.SaveableField.values()));
                updateCommands.addAll(PublicIpMeasurementResult.getColumnNamesFor(newVersion, oldVersion, "video"));
                updateCommands.addAll(SemiVariable.getUpgradeStatements(newVersion, oldVersion, "video"));

                // run all statements
                for (String update : updateCommands) {
                    // db.execSQL throws SQLException when a statement fails, which skips the
                    // remaining statements and moves control to the catch.
                    db.execSQL(update);
                }
            } catch (SQLException sqle) {
                DbUtils.executeSql(db, "drop table video");
                onCreate(db);
            }
        }
    }
}
