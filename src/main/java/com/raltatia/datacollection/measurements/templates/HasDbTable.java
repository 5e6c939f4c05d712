package com.raltatia.datacollection.measurements.templates;

import android.database.Cursor;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.utils.Database;

@Expose
public interface HasDbTable {

    /**
     * Returns the wrapper that holds the open SQLiteDatabase; implementors hand back a shared
     * instance, not a new connection.
     */
    Database getDatabase();

    Cursor getRecentRows();

    /**
     * Deletes the rows whose ids lie in the given inclusive range.
     */

    void deleteRange(int startId, int endId);

    /**
     * Must match the table the other methods query and delete from.
     */
    String getTableName();
}
