/*
 * Uploads the rows of a measurement table in repeated packs. Under a shared lock, sendTable reads
 * a cursor, records its id and time range in a RowInserter, gzips the rows through
 * DatabaseJsonUtils and posts them in a request signed by buildRequest. On a successful response
 * it deletes the sent id range, and it saves the RowInserter whatever the outcome. The single
 * instance is reached through SingletonHolder, and withExceptionsHandler must run before any send
 * because buildRequest and the URL builder read the handler it stores.
 */
package com.raltatia.datacollection.sending;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.exceptions.ExceptionsInterface;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.DbExporter;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.NetworkUtils;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.TrafficStatTagger;
import com.raltatia.datacollection.utils.Utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * How to keep track of sending data:
 * Every report sent is recorded in SendingDatabase through a RowInserter that stores the id and
 * time ranges that were sent, the payload size and the response of the server.
 */

public class SendSingleDatabase {

    public static class SingletonHolder {
        public static final SendSingleDatabase instance = new SendSingleDatabase();
    }

    @NonNull
    public static SendSingleDatabase withExceptionsHandler(ExceptionsInterface exceptionsHandler) {
        // Each call replaces the handler on the one shared instance, so the last handler set is
        // used by every later send.
        SendSingleDatabase instance = SingletonHolder.instance;
        instance.exceptionsHandler = exceptionsHandler;
        return instance;
    }

    public ExceptionsInterface exceptionsHandler;

    // Lets only one upload run at a time
    public final Object lock = new Object();

    /**
     * The HMAC is computed over the same gzipped bytes that form the body, so the data must not
     * change after the request is built. The key comes from exceptionsHandler, as does the
     * X-CLIENT-ID value.
     */
    public final Request buildRequest(@NonNull String url, byte[] data) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Content-Encoding", "gzip")
                .header("Accept", "*/*")
                .addHeader("X-CLIENT-ID",
                        exceptionsHandler.getSecret())
                .post(RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"), data));
        String hmac = NetworkUtils.hmacSha256Hex(data,
                exceptionsHandler.getKey());
        builder.addHeader("X-hmac", hmac);
        builder.addHeader("X-hmac-version", "2");
        return builder.build();
    }

    /**
     * Sends the rows of the table to the server in packs.
     *
     * The rows are read as a cursor and saved to a Gzipped JSON, and then the cursor is closed.
     *
     * After the connection the RowInserter describing the pack is saved into SendingDatabase.
     */
    public void sendTable(@NonNull MeasurementManager.MeasurementClass measurementClass,
                   @NonNull HasDbTable table, @Nullable MeasurementDb db,
                   SendSchedule sendSchedule, Config config) {
        String tableName = table.getTableName();
        // The blocked check runs before the lock is taken, so a blocked call returns at once
        // instead of waiting for another upload.
        if (Utils.isSendingBlocked()) {
            return;
        }

        synchronized (lock) {
            DbUtils.trimTable(db, tableName, 50000L);

            // packCount is incremented after each comparison, so passes run with packCount 0
            // through 9, which is up to 10 packs per call.
            int maxPacksToSend = 9;
            int minRowsToSend = 10;
            // Starts below zero so the first pass is sent whatever the row count
            int packCount = -1;
            int maxFails = 2;
            // This counter is a field, reset at the start of each call; the lock keeps two calls
            // from sharing it at once. A success sets it back to 0, so the loop ends only after
            // two failures in a row.
            failureCount = 0;

            while (packCount++ < maxPacksToSend && failureCount < maxFails) {

                SendingDatabase.RowInserter inserter = new SendingDatabase.RowInserter();
                inserter.setSchedule(sendSchedule);
                inserter.setTime(System.currentTimeMillis());
                inserter.setTableName(tableName);

                Cursor c = table.getRecentRows();
                c.moveToFirst();
                int numRows = c.getCount();
                // An empty table ends the loop at once. After the first pass, fewer than 10
                // remaining rows also end it, and those rows stay in the table.
                if (numRows == 0){
                    c.close();
                    break;
                } else if (packCount > 0 && numRows < minRowsToSend) {
                    c.close();
                    break;
                }

                byte[] gzippedJson;
                DatabaseJsonUtils databaseUtil = new DatabaseJsonUtils();

                // Export applies only to CORE and CORE_X_SPEED tables with manage-all permission.
                // The preference is read once and cached in the static autoExportEnabled field.
                boolean coreTables = measurementClass == MeasurementManager.MeasurementClass.CORE
                        || measurementClass == MeasurementManager.MeasurementClass.CORE_X_SPEED;
                boolean exportDb = false;
                if (coreTables && PermissionsManager.SingletonHolder.instance.isAllowManageAll()) {
                    if (RaltaTiaNdcSdk.autoExportEnabled == null){
                        RaltaTiaNdcSdk.autoExportEnabled = PreferenceManager.InstanceHolder.instance.getAutoExport();
                    }
                    exportDb = RaltaTiaNdcSdk.autoExportEnabled;
                }
                if (exportDb) {

                    DbExporter exporter = new DbExporter(RaltaTiaNdcSdk.context,tableName);
                    try {
                        // An export IOException is ignored, and the upload of the same cursor
                        // continues.
                        exporter.writeCursor(c);
                    } catch (IOException e) {
                    }
                }
                // IDs
                databaseUtil.insertIdRange(c, inserter);
                // Times
                databaseUtil.insertTimeRange(c, inserter);
                // The id and time ranges are read from the cursor before the request is sent, so
                // the saved record carries them even when sending fails.
                Response response = null;

                try {
                    // The thread is tagged here and untagged in the finally block, so the tag is
                    // cleared on every path.
                    TrafficStatTagger.SingletonHolder.instance.tagThread(Thread.currentThread());

                    gzippedJson = databaseUtil.toGzippedJson(c);
                    Request request = buildRequest(SendingConfig.getInstance(config).buildUrl(exceptionsHandler,
                            measurementClass), gzippedJson);
                    // The recorded size is the compressed payload length, not the raw JSON length.
                    inserter.setBytes(gzippedJson.length);
                    long startTime = System.currentTimeMillis();
                    response = RaltaTiaNdcSdk.getHttpClient().newCall(request).execute();
                    long endTime = System.currentTimeMillis();
                    long requestDuration = endTime - startTime;
                    // The row count and response code are recorded only when a response arrives;
                    // on an exception, addNoResponseCode is recorded instead.
                    inserter.addRowsArrayItem(numRows);
                    inserter.addResponseCode(response.code());

                    if (response.isSuccessful()) {
                        // Deletes only the id range just sent, taken from the cursor's first and
                        // last _id. A non-success code deletes nothing, so those rows remain in
                        // the table.
                        int minIdToDelete = (int) inserter.getMinId();
                        int maxIdToDelete = (int) inserter.getMaxId();
                        table.deleteRange(minIdToDelete, maxIdToDelete);
                        failureCount = 0;
                    } else {
                        failureCount++;
                    }
                    inserter.setDuration(requestDuration);
                    inserter.setRows(numRows);
                } catch (IOException|NullPointerException|IllegalStateException|IllegalArgumentException e) {
                    failureCount++;
                    inserter.addNoResponseCode();
                } finally {
                    TrafficStatTagger.SingletonHolder.instance.untagThread(Thread.currentThread());
                    // Saving in finally gives every pass, successful or not, one record in
                    // SendingDatabase.
                    inserter.save();
                    // toGzippedJson does not close the cursor, so it is closed here.
                    if (!c.isClosed()) {
                        c.close();
                    }
                    if (response != null){
                        response.close();
                    }
                }

            }
        }
    }

    /**
     * Shared by every pass of the current sendTable call.
     */
    public int failureCount = 0;

    /**
     * Passed to each RowInserter through setSchedule; this class does not otherwise use it.
     */
    public enum SendSchedule {
        IMMEDIATE, STANDARD, DAILY, TEST
    }
}
