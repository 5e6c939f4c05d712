/*
 * Contract for types that hand out an SQLiteDatabase handle.
 */
package com.raltatia.datacollection.utils;

import android.database.sqlite.SQLiteDatabase;

public interface Database {
  SQLiteDatabase getDatabase();
}
