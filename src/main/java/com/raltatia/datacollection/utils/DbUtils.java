package com.raltatia.datacollection.utils;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for building SQLite columns, migrations and table upkeep.
 */
public class DbUtils {

  @NonNull
  public static ContentValues put(@NonNull final ContentValues contentValues,
      final String key,
      @Nullable final Object value) {

    // Null values are stored as an empty string, not as SQL NULL.
    if (value == null) {
      // Null values are stored as empty strings
      contentValues.put(key, "");
    } else if (value instanceof String) {
      contentValues.put(key, (String) value);
    } else if (value instanceof Integer) {
      contentValues.put(key, (Integer) value);
    } else if (value instanceof Double) {
      contentValues.put(key, (Double) value);
    } else if (value instanceof Float) {
      contentValues.put(key, (Float) value);
    } else if (value instanceof Boolean) {
      contentValues.put(key, (Boolean) value);
    } else if (value instanceof Long) {
      contentValues.put(key, (Long) value);
    } else {
      // Other types are stored as their string form.
      contentValues.put(key, "" + value);
    }

    return contentValues;
  }

  /**
   * Maps a Java class to an SQLite type name; any class not listed maps to TEXT.
   */
  public static String getSqlType(@NonNull Class fieldClass) {
    if (fieldClass.equals(String.class)) {
      return SqlType.TEXT.name();
    } else if (fieldClass.equals(Integer.class)) {
      return SqlType.INTEGER.name();
    } else if (fieldClass.equals(Time.class)) {
      return SqlType.INTEGER.name();
    } else if (fieldClass.equals(Long.class)) {
      return SqlType.INTEGER.name();
    } else if (fieldClass.equals(Double.class)) {
      return SqlType.REAL.name();
    } else if (fieldClass.equals(Float.class)) {
      return SqlType.REAL.name();
    } else if (fieldClass.equals(Boolean.class)) {
      return SqlType.NUMERIC.name();
    } else {
      // might be an object or something
      return SqlType.TEXT.name();
    }
  }

  public static String buildColumnDefinitions(@NonNull DbField[] fields) {
    StringBuilder definitions = new StringBuilder();
    for (DbField field : fields) {
      definitions.append(field.getColumnName());
      definitions.append(" ");
      definitions.append(getSqlType(field.getType()));
      definitions.append(",");
    }
    // With an empty array the builder is empty and deleteCharAt(-1) throws
    // StringIndexOutOfBoundsException.
    definitions.deleteCharAt(definitions.length() - 1); // Remove last ","

    return definitions.toString();
  }

  /**
   * Generates a list of alter table statements
   *
   * @return a list of alter table statements. Each one is a complete and executable statement
   */
  @NonNull
  public static List<String> alterTableStatements(int newDbVersion,
      int oldDbVersion,
      String tableName,
      @NonNull DbField[] classes) {
    List<String> statements = new ArrayList<>();

    for (DbField dbField : classes) {
      // Adds fields whose version is in (oldDbVersion, newDbVersion]; e.g. old 3, new 5 adds
      // fields from versions 4 and 5.
      if (dbField.getVersionAdded() <= newDbVersion && dbField.getVersionAdded() > oldDbVersion) {
        String statement = "alter table " + tableName + " add column "
            + dbField.getColumnName() + " " + getSqlType(dbField.getType());

        statements.add(statement);
      }
    }

    return statements;
  }

  /**
   * Runs the vacuum command on the database. This will essentially clean up the db file since the
   * file isn't deleted when rows are deleted, instead the table gets full of unused space.
   */
  public static void vacuum(@NonNull SQLiteDatabase db) {
    executeSql(db, "vacuum;");
  }

  /**
   * SQL errors are logged, not thrown: callers rely on going on after a statement that fails,
   * such as dropping a table that is not there.
   */
  public static void executeSql(@NonNull SQLiteDatabase db, String query) {
    try {
      db.execSQL(query);
    } catch (Exception e) {
      String errorMessage = "Error when executing SQL statement : [" + query + "]";
      Log.e("DbUtils", errorMessage, e);
    }
  }

  public static void trimTable(@Nullable final Database database,
      final String tableName,
      final long maxRowsOnTable) {
    if (database == null) {
      return;
    }

    String countQuery = "select count(*) from " + tableName;
    long totalEntries = 0;
    // If counting fails, the count stays 0 and no trimming is done.
    try {
      totalEntries = database.getDatabase()
          .compileStatement(countQuery)
          .simpleQueryForLong();
    } catch (Exception e) {
    }

    if (totalEntries > maxRowsOnTable) {
      String trimQuery = "delete from " + tableName + " where _id < (select _id from " + tableName +
          " order by _id asc limit " +
          (totalEntries - maxRowsOnTable / 2) + ", 1)";

      executeSql(database.getDatabase(), trimQuery);

      // Vacuum runs only after a trim, to give the deleted rows' space back to the file.
      vacuum(database.getDatabase());
    }
  }

  public enum SqlType {
    TEXT, INTEGER, REAL, NUMERIC
  }
}
