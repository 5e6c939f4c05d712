/*
 * Serializes measurement data into JSON for upload. toGzippedJson streams a gzip-compressed
 * document shaped {"installation": {...}, "reports": [row, row, ...]}. writeHeader opens the
 * object and the array, writeRows turns each cursor row into one JSON object, and the closing "]"
 * and "}" come last, so the three steps must run in that order on the same stream. buildJson,
 * buildReportsJson and buildAccountingJson build an in-memory object from the Installation,
 * AccountingFields and SemiVariable values instead of from a cursor. insertIdRange and
 * insertTimeRange copy the first and last values of a cursor column into a RowInserter so the sent
 * range can be recorded.
 */
package com.raltatia.datacollection.sending;

import android.database.Cursor;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.measurements.base.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurementResult;
import com.raltatia.datacollection.measurements.base.HumidityMeasurementResult;
import com.raltatia.datacollection.measurements.base.LightMeasurementResult;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PressureMeasurementResult;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurementResult;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurementResult;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurementResult;
import com.raltatia.datacollection.measurements.base.TimeMeasurementResult;
import com.raltatia.datacollection.measurements.invariable.AccountingFields;
import com.raltatia.datacollection.measurements.invariable.Installation;
import com.raltatia.datacollection.measurements.invariable.SemiVariable;
import com.raltatia.datacollection.utils.FileUtils;
import com.raltatia.datacollection.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so a new instance per use, as sendTable creates, behaves the same as a shared
 * one.
 */
public class DatabaseJsonUtils {

    public DatabaseJsonUtils() {
    }

    /**
     * Builds a json object with the installation info and the reports array.
     *
     * @return json object with "installation" and "reports" keys
     */
    @NonNull
    public JSONObject buildJson() {
        JSONObject jsonObject = new JSONObject();
        // A put that throws JSONException is dropped, so the returned object may lack either key,
        // but it is never null.
        try {
            jsonObject.put("installation", buildAccountingJson());
            jsonObject.put("reports", buildReportsJson());
        } catch (JSONException ignored) {
        }
        return jsonObject;
    }

    /**
     * Builds a json array holding one report object with the SemiVariable fields.
     *
     * @return array of reports json objects
     */
    @VisibleForTesting
    @NonNull
    public JSONArray buildReportsJson() {

        JSONObject reportJsonObject = new JSONObject();

        // Adds one key per SemiVariable field, named by its enum constant. A field whose lookup
        // throws NullPointerException is left out instead of failing the whole report.
        for (SemiVariable.SaveableField field : SemiVariable.SaveableField.values()) {

            try {
                reportJsonObject.put(field.name(), SemiVariable.getFieldValue(field));
            } catch (JSONException ignored) {
            } catch (NullPointerException ignored) {
            }
        }

        // The array holds exactly one report object, even when every field was skipped.
        JSONArray reportsJsonArray = new JSONArray();
        reportsJsonArray.put(reportJsonObject);

        return reportsJsonArray;
    }

    /**
     * Saves into RowInserter the range of ids for the cursor using column "_id".
     *
     * @param cursor Cursor with a column "_id".
     * @param inserter RowInserter to save records on.
     */
    public void insertIdRange(@NonNull Cursor cursor, @NonNull SendingDatabase.RowInserter inserter) {
        // Requires a cursor with at least one row. range[0] comes from the first row and range[1]
        // from the last, so rows with _id 41 through 90 give setIdRange(41, 90).
        long[] range = getColumnRange(cursor, "_id");
        inserter.setIdRange(range[0], range[1]);
    }


    /**
     * Saves into RowInserter the range of timestamps for the cursor using the TIME column
     * from TimeMeasurementResult.
     *
     * @param cursor Cursor with the TIME column.
     * @param inserter RowInserter to save records on.
     */
    public void insertTimeRange(@NonNull Cursor cursor, @NonNull SendingDatabase.RowInserter inserter) {
        // Uses the same first-row and last-row rule as insertIdRange, applied to the TIME column.
        // The pair is a true minimum and maximum only when the cursor is sorted on that column.
        long[] range = getColumnRange(cursor, TimeMeasurementResult.SaveableField.TIME.name());
        inserter.setTimeRange(range[0], range[1]);
    }

    @VisibleForTesting
    public long[] getColumnRange(@NonNull Cursor cursor, String columnName) {
        // The result of moveToFirst is not checked, so the cursor must hold at least one row;
        // sendTable ensures this by stopping when the count is 0. The cursor is left on its last
        // row, which is harmless because writeRows rewinds it.
        cursor.moveToFirst();
        long firstId = cursor.getLong(cursor.getColumnIndex(columnName));
        cursor.moveToLast();
        long lastId = cursor.getLong(cursor.getColumnIndex(columnName));
        return new long[] {firstId, lastId};
    }

    /**
     * Checks whether the column name, without a trailing "_a" and then "_b" suffix,
     * equals the given name.
     */
    public boolean matchesColumnName(@NonNull String originalName, @NonNull String nameToMatch) {
        // The "_a" suffix is stripped before "_b". For example, "TIME_a" becomes "TIME", "X_b_a"
        // becomes "X_b" and then "X", and "X_a_b" becomes only "X_a".
        String noType = stripSuffix(originalName, "_a");
        noType = stripSuffix(noType, "_b");

        return noType.equals(nameToMatch);
    }

    /**
     * If the original name ends with suffix it strips it. Suffix is case sensitive.
     */
    public String stripSuffix(@NonNull String originalName, @NonNull String suffix) {
        // The comparison is exact, so a name ending in "_A" is returned unchanged when the suffix
        // is "_a".
        return originalName.endsWith(suffix) ? originalName.replace(suffix, "") : originalName;
    }

    /**
     * Creates a gziped json with the installation info and the rows of a cursor.
     * To create the json it iterates over the cursor's rows, and the columns of the cursor are
     * turned into key-values of a json object.
     * LATITUDE and LONGITUDE are sent as doubles; columns matching the listed measurement fields,
     * with or without an "_a" or "_b" suffix, are sent as longs.
     */
    public byte[] toGzippedJson(@NonNull Cursor cursor) {
        // The gzip stream wraps an in-memory buffer. The buffer is read only after the finally
        // block closes the gzip stream, because closing writes the last compressed block and the
        // gzip trailer.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = null;

        try {
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);

            // The header leaves the reports array open; writeRows adds the row objects into it,
            // and the two closing brackets below end the document.
            writeHeader(gzipOutputStream);

            writeRows(cursor, gzipOutputStream);

            writeString(gzipOutputStream, "]");
            writeString(gzipOutputStream, "}");
        } catch (IOException e) {
        } catch (JSONException e) {
        } finally {
            FileUtils.closeQuietly(gzipOutputStream);
        }

        // When an IOException or JSONException occurs, it is dropped and the bytes written up to
        // that point are returned.
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Builds a json object with the Installation invariants and the accounting fields.
     *
     * @return installation json object
     */
    @NonNull
    public JSONObject buildAccountingJson() {
        JSONObject accountingObject = new JSONObject();

        // Installation invariants are added first and accounting fields after them. Keys are enum
        // names, so an accounting field with the same name as an invariant would replace that
        // invariant's value.
        for (Installation.Invariant invariant : Installation.Invariant.values()) {

            try {
                accountingObject.put(invariant.name(), Installation.getInstance().getInvariantValue(invariant));
            } catch (JSONException ignored) {
            }
        }

        // A new AccountingFields is created on each call, while the invariants come from the
        // Installation singleton.
        AccountingFields accountingFields = new AccountingFields();

        for (AccountingFields.AccountingField field : AccountingFields.AccountingField.values()) {
            try {
                accountingObject.put(field.name(), accountingFields.getFieldValue(field));
            } catch (JSONException ignored) {
            }
        }

        return accountingObject;
    }

    /**
     * Rewinds the cursor to its first row and writes each row as one JSON object, with a comma
     * only between rows: n rows give n objects and n-1 commas, and an empty cursor writes nothing.
     * The cursor ends after its last row and is not closed here.
     */
    public final void writeRows(@NonNull Cursor cursor, GZIPOutputStream gzipOutputStream)
            throws JSONException, IOException {
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JSONObject jsonObject = new JSONObject();
            for (int i = 0, cc = cursor.getColumnCount(); i < cc; i++) {
                // Columns that have no name are skipped entirely and produce no key.
                if (cursor.getColumnName(i) == null) {
                    continue;
                }
                String columnName = cursor.getColumnName(i);
                // SQL NULL values, and values that read back as a null string, are written as JSON
                // null by the else branch at the end.
                boolean ifDataIsNotInvalid = !cursor.isNull(i) && cursor.getString(i) != null;
                if (ifDataIsNotInvalid) {
                    // LATITUDE and LONGITUDE are matched exactly, with no suffix stripping, and
                    // are read with getDouble.
                    boolean will_truncate = cursor.getColumnName(i).equals("LATITUDE")
                            || cursor.getColumnName(i).equals("LONGITUDE");
                    if (will_truncate) {
                        jsonObject.put(columnName, cursor.getDouble(i));
                    } else {
                        String field_name = cursor.getColumnName(i);

                        // Each listed name also matches its "_a" and "_b" forms through
                        // matchesColumnName; for example, a column named DT_TOT_RX_BYTES_CELL_b is
                        // included. Matching columns are read with getLong, whatever type the
                        // cursor reports for them.
                        boolean send_as_long =
                                matchesColumnName(field_name, LocationMeasurementResult.SaveableField.LOC_AGE.name())
                                        || matchesColumnName(field_name, TimeMeasurementResult.SaveableField.TIME.name())

                                        // CDMA
                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CDMA_LAT.name())
                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CDMA_LNG.name())

                                        || matchesColumnName(field_name, SignalStrengthMeasurementResult.SaveableField.CDMA_ECIO.name())
                                        || matchesColumnName(field_name, SignalStrengthMeasurementResult.SaveableField.CDMA_DBM.name())

                                        || matchesColumnName(field_name, ServiceStateMeasurementResult.SaveableField.SS_STATE.name())

                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CDMA_SYS_ID.name())
                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CDMA_NET_ID.name())
                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CDMA_BSID.name())
                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CS_CDMA_ASU.name())
                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CS_CDMA_DBM.name())
                                        || matchesColumnName(field_name, CellInfoMeasurementResult.SaveableField.CS_CDMA_ECIO.name())
                                        || matchesColumnName(field_name, SignalStrengthMeasurementResult.SaveableField.EVDO_DBM.name())
                                        || matchesColumnName(field_name, SignalStrengthMeasurementResult.SaveableField.EVDO_ECIO.name())
                                        || matchesColumnName(field_name, SignalStrengthMeasurementResult.SaveableField.EVDO_SNR.name())

                                        // GSM
                                        || matchesColumnName(field_name, SignalStrengthMeasurementResult.SaveableField.GSM_BIT_ERROR_RATE.name())
                                        || matchesColumnName(field_name, SignalStrengthMeasurementResult.SaveableField.GSM_SIGNAL_STRENGTH.name())

                                        // Sensors
                                        || matchesColumnName(field_name, PressureMeasurementResult.PressureDbField.PRESSURE_ACC.name())
                                        || matchesColumnName(field_name, LightMeasurementResult.LightSaveableField.LIGHT_ACC.name())
                                        || matchesColumnName(field_name, HumidityMeasurementResult.HumidityDbField.HUMIDITY_ACC.name())
                                        || matchesColumnName(field_name, TemperatureMeasurementResult.TemperatureDbField.TEMPERATURE_ACC.name())


                                        // Data usage features
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_BYTES_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_BYTES_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_BYTES_CELL.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_BYTES_CELL.name())

                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_TX_BYTES_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_RX_BYTES_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_TX_BYTES_CELL.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_RX_BYTES_CELL.name())

                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_DROPS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_PACKETS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_DROPS_CELL.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_TX_PACKETS_CELL.name())

                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_DROPS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_PACKETS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_DROPS_CELL.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_DELTA_RX_PACKETS_CELL.name())

                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_TX_DROPS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_TX_PACKETS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_TX_DROPS_CELL.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_TX_PACKETS_CELL.name())

                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_RX_DROPS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_RX_PACKETS_WIFI.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_RX_DROPS_CELL.name())
                                        || matchesColumnName(field_name, DataUsageMeasurementResult.SaveableField.DT_TOT_RX_PACKETS_CELL.name())
                                ;

                        // Cursor.getType exists only from API 11 (HONEYCOMB). On older versions
                        // both type tests below are false, so every column not in the list falls
                        // through to getString.
                        if (send_as_long) {
                            jsonObject.put(columnName, cursor.getLong(i));
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                                ? false
                                : cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                            // The value goes through Float.toString so that the double keeps the
                            // float's short decimal form. For example, 0.1f widened directly
                            // becomes 0.10000000149011612, but parsed from "0.1" it stays 0.1.
                            jsonObject.put(columnName, Double.parseDouble(Float.toString(cursor.getFloat(i))));
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                                ? false
                                : cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            // Integer-typed columns that are not in the list are still sent as
                            // JSON numbers rather than strings.
                            jsonObject.put(columnName, cursor.getLong(i));
                        } else {
                            jsonObject.put(columnName, cursor.getString(i));
                        }
                    }
                } else {
                    jsonObject.put(columnName, JSONObject.NULL);
                }
            }
            // Each row is serialized and compressed as soon as it is built, so only one row's JSON
            // object exists at a time.
            writeString(gzipOutputStream, jsonObject.toString());
            cursor.moveToNext();
            // The comma is written only when another row follows, which keeps the array free of a
            // trailing comma.
            if (!cursor.isAfterLast()) {
                writeString(gzipOutputStream, ",");
            }
        }
    }

    /**
     * Writes the opening brace, the installation object and the opening of the reports array.
     * Unlike buildAccountingJson, it includes only the Installation invariants, and a
     * JSONException from put propagates up to toGzippedJson.
     */
    public final void writeHeader(GZIPOutputStream gzipOutputStream)
            throws IOException, JSONException {
        writeString(gzipOutputStream, "{");

        writeString(gzipOutputStream, "\"installation\": ");
        JSONObject json = new JSONObject();
        for (Installation.Invariant field : Installation.Invariant.values()) {
            json.put(field.name(), Installation.getInstance().getInvariantValue(field));
        }
        writeString(gzipOutputStream, json.toString());
        writeString(gzipOutputStream, ", ");

        writeString(gzipOutputStream, "\"reports\": ");
        writeString(gzipOutputStream, "[");
    }

    /**
     * All output passes through this method, so this charset is the encoding of the payload;
     * buildRequest labels the body as charset=utf-8.
     */
    public final void writeString(GZIPOutputStream gzipOutputStream, String str) throws IOException {
        byte[] bytes = str.getBytes(StringUtils.UTF8_CHARSET);
        gzipOutputStream.write(bytes);
    }
}
