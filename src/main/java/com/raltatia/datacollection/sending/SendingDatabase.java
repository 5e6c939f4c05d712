package com.raltatia.datacollection.sending;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Provides database access for send attempts. This class is used for querying the last
 * send and the last partially successful send per schedule, and for saving a row per send
 * attempt. Each entry in the database has the following properties:
 * TABLE_NAME, TIME, DURATION, ROWS, UNCOMPRESSED_BYTES, BYTES, MAX_ID, MIN_ID, MIN_TIME,
 * MAX_TIME, ROWS_ARRAY - values set through the RowInserter,
 * RESPONSE_CODES - list of http response codes,
 * PARTIAL_SUCCESS - true if a response code is between 200-299,
 * SCHEDULE - the send schedule of the row.
 */
public class SendingDatabase implements Database {
    public static volatile SendingDatabase instance;
    public static volatile SQLiteDatabase database;

    /** Separate from main database. */
    @Nullable public static DatabaseHelper helper;
    private static final String TABLE_NAME = "sending";

    public SendingDatabase() {
        helper = new DatabaseHelper(RaltaTiaNdcSdk.context);
    }

    public static SendingDatabase getInstance() {
        // The outer check skips the lock once both are set. The inner checks stop a second
        // construction when two threads pass the outer check together.
        if (instance == null || database == null) {
            synchronized (SendingDatabase.class) {
                if (instance == null) {
                    instance = new SendingDatabase();
                }
                if (database == null) {
                    // The database opens on the helper set by the constructor. If instance already
                    // existed with a null database, the existing helper is reused.
                    database = helper.getWritableDatabase();
                }
            }
        }
        return instance;
    }

    /**
     * Return the SQLiteDatabase to be accessed within the context of the application.
     * @see DatabaseHelper
     */
    @Override
    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Returns the latest time stamp for the given schedule type (@SendSingleDatabase.SendSchedule).
     */
    public long getLastSendTime(@NonNull SendSingleDatabase.SendSchedule schedule) {
        // max() returns NULL on an empty table or with no matching schedule. simpleQueryForLong
        // reads that as 0, which callers treat as "no send yet".
        String query = "select max(" + Field.TIME + ") from " + TABLE_NAME +
                " where " + Field.SCHEDULE + "='" + schedule.name() + "'";
        SQLiteStatement statement = database.compileStatement(query);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * Checks if there is at least one 2XX response code in the response code list.
     *
     * @param rowInserter the current row to be inserted into the database.
     * @return true if success code exists, otherwise return false.
     */
    public final boolean hasSuccessCode(RowInserter rowInserter) {
        for (int code : rowInserter.responseCodes) {
            // A single 2XX code marks the row as a partial success, even if other attempts failed
            // or had no response (0).
            if (code >= 200 && code < 300) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the latest time for which a partial success was found for the given schedule type
     * (@SendSingleDatabase.SendSchedule).
     */
    public long getLastPartialSuccessTime(@NonNull SendSingleDatabase.SendSchedule schedule) {
        String query = "select max(" + Field.TIME + ") from " + TABLE_NAME + " where " +
                Field.PARTIAL_SUCCESS + "=1 and " + Field.SCHEDULE + "='" + schedule.name() + "'";
        SQLiteStatement statement = database.compileStatement(query);
        try {
            return statement.simpleQueryForLong();
        } finally {
            statement.close();
        }
    }

    /**
     * Trims the table and inserts a row with all the object's details into the database.
     *
     * @param rowInserter the current row to be inserted into the database.
     */
    public final @NonNull SendingDatabase insertRow(@NonNull RowInserter rowInserter) {
        final long MAX_ROWS = 1000;
        // The table is trimmed before each insert, so it stays close to MAX_ROWS entries.
        DbUtils.trimTable(this, TABLE_NAME, MAX_ROWS);
        ContentValues values = new ContentValues();
        values.put(Field.TABLE_NAME.name(), rowInserter.tableName);
        values.put(Field.TIME.name(), rowInserter.time);
        values.put(Field.DURATION.name(), rowInserter.duration);
        values.put(Field.ROWS.name(), rowInserter.rows);
        values.put(Field.BYTES.name(), rowInserter.bytes);
        values.put(Field.UNCOMPRESSED_BYTES.name(), rowInserter.uncompressedBytes);
        values.put(Field.MAX_ID.name(), rowInserter.maxId);
        values.put(Field.MIN_ID.name(), rowInserter.minId);
        values.put(Field.MIN_TIME.name(), rowInserter.minTime);
        values.put(Field.MAX_TIME.name(), rowInserter.maxTime);
        values.put(Field.ROWS_ARRAY.name(), new JSONArray(rowInserter.rowsArray).toString());
        values.put(Field.RESPONSE_CODES.name(), new JSONArray(rowInserter.responseCodes).toString());
        // schedule must be set before saving, or this line throws a NullPointerException.
        values.put(Field.SCHEDULE.name(), rowInserter.schedule.name());
        // The boolean is stored as 1 or 0, which matches the PARTIAL_SUCCESS=1 filter in the
        // queries.
        values.put(Field.PARTIAL_SUCCESS.name(), hasSuccessCode(rowInserter));

        database.insert(TABLE_NAME, null, values);
        return this;
    }

    /**
     * Updates the latest partial success to match the current system time.
     */
    public void updateLastPartialSuccess(SendSingleDatabase.SendSchedule schedule) {
        String query = "select max(" + Field.TIME + ") from " + TABLE_NAME +
                " where " + Field.PARTIAL_SUCCESS + "=1 and " + Field.SCHEDULE + "='" + schedule + "'";
        SQLiteStatement statement = database.compileStatement(query);
        long lastPartialSuccess = statement.simpleQueryForLong();
        statement.close();
        ContentValues contentValues = new ContentValues();
        contentValues.put(Field.TIME.name(), System.currentTimeMillis());
        // Every row for this schedule that shares the latest success timestamp is updated, not
        // just one row. If no success exists, the match is TIME=0.
        database.update(TABLE_NAME, contentValues, Field.TIME + "=" + lastPartialSuccess + " and " + Field.SCHEDULE + "='" + schedule + "'", null);
    }

    /**
     * This enumeration defines the fields associated with the database.
     * @see DbField
     */
    public enum Field implements DbField {

        /**
         * Column names come from name(), so renaming a constant renames its database column. The
         * length values feed DbUtils column definitions.
         */
        TABLE_NAME(String.class, 4000), TIME(Long.class, 4000), DURATION(Long.class,
                4000), ROWS(Long.class, 4000), UNCOMPRESSED_BYTES(Long.class,
                4000), BYTES(Long.class, 4000), MAX_ID(Long.class, 4000), MIN_ID(Long.class,
                4000), MAX_TIME(Long.class, 4000), MIN_TIME(Long.class, 4000), ROWS_ARRAY(
                String.class, 4018), RESPONSE_CODES(String.class,
                4017), PARTIAL_SUCCESS(Boolean.class, 4019), SCHEDULE(String.class,
                4020);

        public final Class type;
        public final int length;

        Field(Class type, int length) {
            this.type = type;
            this.length = length;
        }

        @Override
        public int getLength() {
            return this.length;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getType() {
            return this.type;
        }
    }

    public static class DatabaseHelper extends SQLiteOpenHelper {
        private final static String NAME = TABLE_NAME;

        /**
         * Changing this number calls onUpgrade or onDowngrade with the stored and new versions.
         */
        private final static int DATABASE_VERSION = 71000000;

        public DatabaseHelper(Context context) {
            super(context, NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates a SQL table from the singleton instance's Fields.
         *
         * @param db the SQLiteDatabase to be accessed.
         * @see Field
         */
        @Override
        public void onCreate(@NonNull SQLiteDatabase db) {
            StringBuilder tableCreateQuery =
                    new StringBuilder("create table " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,");
            tableCreateQuery.append(DbUtils.buildColumnDefinitions(Field.values())).append(" )");
            DbUtils.executeSql(db, tableCreateQuery.toString());
        }

        /**
         * Runs the statements that adapt the table to the current Fields.
         */
        @Override
        public void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            List<String> sql =
                    DbUtils.alterTableStatements(newVersion, oldVersion, NAME, Field.values());
            for (String s : sql) {
                DbUtils.executeSql(db, s);
            }
        }

        /**
         * Handled the same way as an upgrade.
         */
        @Override
        public void onDowngrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
            // Downgrades run the same alter statements as upgrades, with the arguments in the same
            // order.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * The RowInserter class represents the content that will be inserted to the SQL table.
     *
     * @see Field
     */
    public static class RowInserter {
        public long time;
        public long duration;
        public long rows;
        public long maxId;
        public long minId;
        public long minTime;
        public long maxTime;
        public long bytes;
        public long uncompressedBytes;
        @NonNull
        public final List<Integer> rowsArray = new ArrayList<>();
        @NonNull
        public final List<Integer> responseCodes = new ArrayList<>();
        public String tableName;
        public SendSingleDatabase.SendSchedule schedule;

        public long getMaxId() {
            return maxId;
        }

        public long getMinId() {
            return minId;
        }

        public RowInserter() {
        }

        @NonNull
        public RowInserter setTime(long time) {
            this.time = time;
            return this;
        }

        @NonNull
        public RowInserter setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        @NonNull
        public RowInserter setRows(long rows) {
            this.rows = rows;
            return this;
        }

        @NonNull
        public RowInserter setIdRange(long maxId, long minId) {
            this.maxId = maxId;
            this.minId = minId;
            return this;
        }

        @NonNull
        public RowInserter setTimeRange(long maxTime, long minTime) {
            this.maxTime = maxTime;
            this.minTime = minTime;
            return this;
        }

        @NonNull
        public RowInserter setBytes(long bytes) {
            this.bytes = bytes;
            return this;
        }

        @NonNull
        public RowInserter addRowsArrayItem(int rowsItem) {
            rowsArray.add(rowsItem);
            return this;
        }

        @NonNull
        public RowInserter addNoResponseCode() {
            // 0 records an attempt with no HTTP response. It is never counted as a success.
            responseCodes.add(0);
            return this;
        }

        @NonNull
        public RowInserter addResponseCode(int code) {
            responseCodes.add(code);
            return this;
        }

        @NonNull
        public RowInserter setTableName(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public void setSchedule(SendSingleDatabase.SendSchedule schedule) {
            this.schedule = schedule;
        }

        /** Function calls db writes so better to call in other thread than main. */
        public void save() {
            SendingDatabase.getInstance().insertRow(this);
        }
    }
}
