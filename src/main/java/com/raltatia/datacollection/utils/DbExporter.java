/*
 * Exports one SQLite table to a CSV file in an app-named folder on external storage. The
 * constructor creates the folder and a timestamped file and opens a buffered writer on it.
 * exportTable reads the table's column names, keeps those on a fixed list and selects only them,
 * and writeCursor writes a header row and then every row as quoted, comma-separated fields.
 * ExportAndEmailTask runs that export off the UI thread and then opens a chooser to send the file.
 */
package com.raltatia.datacollection.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.R;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementDatabase;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DbExporter {

  public final Context context;
  /**
   * Stays null when external storage is not writable or the folder cannot be made.
   */
  public File outputFile;
  /**
   * Null under the same conditions as outputFile, or when the stream cannot be opened; writeCursor
   * checks for this before writing.
   */
  public Exporter_csv writer;
  public final String prefix;

  public DbExporter(Context context, String prefix) {
    this.context = context;
    this.prefix = prefix;

    if (Environment.getExternalStorageDirectory().canWrite()) {
      File currentDB = new File(
          Environment.getExternalStorageDirectory() + "/" + context.getResources()
              .getString(R.string.app_directory_name) + "/");

      // Both exists and mkdir are tried, so a folder that is already there is reused. mkdir
      // creates only the last path level.
      if (currentDB.exists() || currentDB.mkdir()) {

        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date();
        String dateString = dateFormat.format(date);

        // The locale's date-time text is made filename-friendly: spaces become underscores and
        // colons are dropped. A time such as 10:05:30 becomes 100530.
        String fileName = (prefix + "_" + dateString + ".csv").replaceAll(" ", "_")
            .replaceAll(":", "");
        this.outputFile = new File(currentDB, fileName);

        try {
          // A failure here is ignored, because opening the FileOutputStream below also creates the
          // file.
          this.outputFile.createNewFile();
        } catch (IOException e) {
        }
        try {
          FileOutputStream fileStream = new FileOutputStream(this.outputFile);
          BufferedOutputStream stream = new BufferedOutputStream(fileStream);
          this.writer = new Exporter_csv(stream);
        } catch (FileNotFoundException e) {
        }
      }
    }
  }

  public File getOutputFile() {
    return this.outputFile;
  }

  public void writeCursor(@NonNull Cursor curCSV) throws IOException {
    int columns = curCSV.getColumnCount();

    if (this.writer == null) {
      // Something went wrong.
      return;
    }

    // Header row: each column name is quoted, and every name but the last is followed by a comma.
    for (int rowIdx = 0; rowIdx < columns; ++rowIdx) {
      this.writer.writeField(curCSV.getColumnName(rowIdx), rowIdx == columns - 1);
    }
    this.writer.newLine();

    // Positions on row 0. For an empty cursor the count is 0, the loop body never runs, and only
    // the header line is written.
    curCSV.moveToFirst();

    for (int rows = curCSV.getCount(); curCSV.getPosition() < rows; curCSV.moveToNext()) {
      for (int cols = 0; cols < columns; ++cols) {
        String col_value;
        // Columns whose names equal the LATITUDE or LONGITUDE enum constant names are always read
        // with getDouble to keep full precision. Other columns are read with getFloat when their
        // type code is 2 (Cursor.FIELD_TYPE_FLOAT) and as strings otherwise.
        if (!curCSV.getColumnName(cols)
            .equals(LocationMeasurementResult.SaveableField.LATITUDE.name()) && !curCSV
            .getColumnName(cols)
            .equals(LocationMeasurementResult.SaveableField.LONGITUDE.name())) {
          col_value = curCSV.getType(cols) == 2 ? "" + curCSV.getFloat(cols) : curCSV
              .getString(cols);
        } else {
          col_value = "" + curCSV.getDouble(cols);
        }

        this.writer.writeField(col_value, cols == columns - 1);
      }
      this.writer.newLine();
    }
  }

  public final void exportTable(@NonNull SQLiteDatabase db, String tableName) throws IOException {
    // WHERE 0 matches no rows, so this query yields only the column metadata without reading any
    // data.
    Cursor cur = db.rawQuery("SELECT * FROM " + tableName + " WHERE 0", null);

    String[] colNames;
    if (cur == null) {
      colNames = new String[] {};
    } else {
      colNames = cur.getColumnNames();
      cur.close();
    }

    List<String> validColumns = Arrays.asList(
        "name",
        "time",
        "loc_accuracy",
        "loc_age",
        "altitude",
        "loc_bearing",
        "loc_speed",
        "latitude",
        "longitude",
        "loc_provider",
        "loc_sat",
        "loc_enabled",
        "screen_on",
        "screen_locked",
        "cdma_dbm",
        "cdma_ecio",
        "evdo_dbm",
        "evdo_ecio",
        "evdo_snr",
        "gsm_bit_error_rate",
        "gsm_signal_strength",
        "lte_rsrp",
        "lte_rsrq",
        "lte_rssnr",
        "ss_operator_alpha",
        "ss_operator_alpha_lng",
        "ss_is_manual",
        "ss_operator_num",
        "ss_roaming",
        "ss_state",
        "ci_populated",
        "cdma_lat",
        "cdma_lng",
        "cdma_net_id",
        "cdma_sys_id",
        "cdma_bsid",
        "cs_cdma_asu",
        "cs_cdma_dbm",
        "cs_cdma_ecio",
        "cs_cdma_level",
        "cs_evdo_dbm",
        "cs_evdo_ecio",
        "cs_evdo_level",
        "cs_evdo_snr",
        "gsm_cid",
        "gsm_lac",
        "gsm_mcc",
        "gsm_mnc",
        "cs_gsm_asu",
        "cs_gsm_dbm",
        "cs_gsm_level",
        "lte_ci",
        "lte_mcc",
        "lte_mnc",
        "lte_pci",
        "lte_tac",
        "cs_lte_asu",
        "cs_lte_dbm",
        "cs_lte_level",
        "cs_lte_timing_advance",
        "wcdma_cid",
        "wcdma_lac",
        "wcdma_mcc",
        "wcdma_mnc",
        "wcdma_psc",
        "cs_wcdma_asu",
        "cs_wcdma_dbm",
        "cs_wcdma_level",
        "network_type_int",
        "network_type",
        "call_state",
        "data_enabled",
        "data_state",
        "data_activity",
        "is_network_roaming",
        "network_id",
        "network_id_sim",
        "network_name",
        "network_name_sim",
        "sb_active_count",
        "sb_mccmnc_list",
        "wf_bssid",
        "wf_freq",
        "wf_ssid",
        "wf_hidden_ssid",
        "wf_link_spd",
        "wf_rssi",
        "wf_mac_address",
        "wf_ip",
        "wf_supplicant_state",
        "dhcp_dns1",
        "dhcp_dns2",
        "dhcp_gateway",
        "dhcp_ip",
        "dhcp_lease_dur",
        "dhcp_netmask",
        "dhcp_server_addr",
        "wf_capabilities",
        "wf_center_fq_0",
        "wf_center_fq_1",
        "wf_channel_wd",
        "wf_fq",
        "wf_80211mc",
        "wf_passpoint",
        "wf_level",
        "wf_operator_name",
        "wf_venue_name",
        "network_connection_type",
        "sp_http_lat_0_name",
        "sp_http_lat_0_url",
        "sp_http_lat_0_mean",
        "sp_http_lat_0_median",
        "sp_http_lat_0_succ",
        "sp_http_lat_0_max",
        "sp_http_lat_0_min",
        "sp_http_lat_0_full",
        "sp_http_lat_0_nr",
        "sp_http_lat_0_ip",
        "sp_http_lat_0_host",
        "sp_http_lat_1_name",
        "sp_http_lat_1_url",
        "sp_http_lat_1_mean",
        "sp_http_lat_1_median",
        "sp_http_lat_1_succ",
        "sp_http_lat_1_max",
        "sp_http_lat_1_min",
        "sp_http_lat_1_full",
        "sp_http_lat_1_nr",
        "sp_http_lat_1_ip",
        "sp_http_lat_1_host",
        "sp_http_lat_2_name",
        "sp_http_lat_2_url",
        "sp_http_lat_2_mean",
        "sp_http_lat_2_median",
        "sp_http_lat_2_succ",
        "sp_http_lat_2_max",
        "sp_http_lat_2_min",
        "sp_http_lat_2_full",
        "sp_http_lat_2_nr",
        "sp_http_lat_2_ip",
        "sp_http_lat_2_host",
        "sp_http_lat_3_name",
        "sp_http_lat_3_url",
        "sp_http_lat_3_mean",
        "sp_http_lat_3_median",
        "sp_http_lat_3_succ",
        "sp_http_lat_3_max",
        "sp_http_lat_3_min",
        "sp_http_lat_3_full",
        "sp_http_lat_3_nr",
        "sp_http_lat_3_ip",
        "sp_http_lat_3_host",
        "sp_http_lat_4_name",
        "sp_http_lat_4_url",
        "sp_http_lat_4_mean",
        "sp_http_lat_4_median",
        "sp_http_lat_4_succ",
        "sp_http_lat_4_max",
        "sp_http_lat_4_min",
        "sp_http_lat_4_full",
        "sp_http_lat_4_nr",
        "sp_http_lat_4_ip",
        "sp_http_lat_4_host",
        "sp_lat_unreliable",
        "sp_dl_tts",
        "sp_dl_speed",
        "sp_dl_speed_trimmed",
        "sp_dl_size",
        "sp_dl_time",
        "sp_dl_threads",
        "sp_dl_ip",
        "sp_dl_host",
        "sp_cdn",
        "sp_dl_unreliable",
        "sp_ul_tts",
        "sp_ul_speed",
        "sp_ul_speed_trimmed",
        "sp_ul_size",
        "sp_ul_time",
        "sp_ul_threads",
        "sp_ul_ip",
        "sp_ul_host",
        "sp_ul_unreliable",
        "public_ip"
    );

    List<String> validExportColumns = new ArrayList<>();
    for (String curName : colNames) {
      // The lowercased name is compared with the list, but the table's own casing and column order
      // are kept for the select.
      if (validColumns.contains(curName.toLowerCase())) {
        validExportColumns.add(curName);
      }
    }

    // Joins the kept names as "a, b, c", with no separator after the last one.
    StringBuffer allColumns = new StringBuffer();
    int t = validExportColumns.size();
    for (int i = 0; i < t; i++) {
      allColumns.append(validExportColumns.get(i));
      if (i < t - 1) {
        allColumns.append(", ");
      }
    }

    Cursor curCSV = db.rawQuery("select " + allColumns.toString() + " from " + tableName,
        new String[] {});
    try {
      this.writeCursor(curCSV);
    } finally {
      // The cursor is closed even when writing throws.
      curCSV.close();
    }
  }

  /**
   * All exceptions are swallowed. When the constructor left writer null, the close call throws and
   * the catch absorbs it, so export simply does nothing.
   */
  public void export(String TABLE_NAME, @NonNull SQLiteDatabase db) {

    try {
      this.exportTable(db, TABLE_NAME);
      // Closing flushes the BufferedOutputStream; without this the last buffered bytes never reach
      // the file.
      this.writer.close();
    } catch (Exception e) {
    }
  }

  /**
   * Minimal CSV writer over the buffered stream. Fields are wrapped in double quotes, and every
   * field except one flagged as last gets a trailing comma.
   */
  public class Exporter_csv {

    public final BufferedOutputStream stream;

    public Exporter_csv(BufferedOutputStream stream) {
      this.stream = stream;
    }

    public void close() throws Exception {
      if (this.stream != null) {
        this.stream.close();
      }
    }

    public void writeField(String field, boolean newline) throws IOException {
      try {
        String cols = "\"" + field + "\"" + (newline ? "" : ",");
        // Uses the platform default charset. A write failure here is swallowed, whereas newLine
        // lets its IOException propagate.
        this.stream.write(cols.getBytes());
      } catch (Exception e) {
      }
    }

    public void newLine() throws IOException {
      this.stream.write("\n".getBytes());
    }
  }

  @Expose
  public static class ExportAndEmailTask extends AsyncTask<Void, Void, Void> {
    public ProgressDialog progressDialog;
    public final Context context;
    @NonNull
    public ArrayList<Uri> uris=new ArrayList<Uri>();

    @Expose
    public ExportAndEmailTask(Context context, boolean show_toast) {
      this.context = context;
    }

    @Nullable
    public Void exportData() {

      ArrayList<Uri> exportUris = new ArrayList<>();

      DbExporter exporter = new DbExporter(this.context, "composite_measurements");
      // MeasurementDatabase's shared handle is used, so this runs on the task's background thread,
      // not the UI thread.
      exporter.export("composite_measurements", MeasurementDatabase.getInstance().getDatabase());
      // If the constructor could not set up a file, getOutputFile returns null and nothing is
      // attached.
      if (exporter.getOutputFile() != null) {
        exportUris.add(Uri.fromFile(exporter.getOutputFile()));
      }

      // uris is replaced only after the export finishes; sendEmail reads it later, in
      // onPostExecute.
      uris=exportUris;

      return null;
    }

    @Override
    public void onPreExecute() {
      // The spinner is shown before doInBackground starts and stays up until sendEmail dismisses
      // it.
      progressDialog = ProgressDialog.show(context, "", "");
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progressDialog.setMessage("Exporting ... ");
    }
    public void sendEmail() {
      progressDialog.dismiss();
      Toast.makeText(context, "Data exported to sd Card", Toast.LENGTH_LONG).show();

      // SEND_MULTIPLE carries the uris list as EXTRA_STREAM. An empty list still opens the
      // chooser, just with nothing attached.
      Intent emailIntent = new Intent("android.intent.action.SEND_MULTIPLE");
      emailIntent.setType("plain/text");

      String to[] = { "admin@mail.example" };
      emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

      emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

      emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Data Collection Test");

      context.startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
    @Override@Nullable
    public Void doInBackground(Void... voids) {
      return exportData();
    }

    @Override
    public void onPostExecute(Void aVoid) {
      sendEmail();
    }
  }
}
