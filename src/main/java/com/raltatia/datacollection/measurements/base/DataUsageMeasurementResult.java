/*
 * Collects two snapshots of device traffic counters, split by Wi-Fi and cellular, by send and
 * receive, and by bytes, packets and dropped packets, and turns them into database column values.
 * A reader picked for the running platform at construction supplies every counter. readTotals
 * stores an earlier snapshot with its timestamp and readDeltas stores a later one.
 * fillContentValues then writes each earlier value as a total column, each later-minus-earlier
 * difference as a delta column, and the elapsed interval between the two. Any counter the reader
 * cannot supply stays null and produces a null column.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class DataUsageMeasurementResult implements Saveable {
    /**
     * Picked once per instance from the running SDK level: API 24 (Nougat) and above use the
     * TrafficStats-based reader, and lower levels use the other reader. Every counter read goes
     * through it via readUsage.
     */
    @NonNull public final DataUsageReader reader = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
        ? new DataUsageReaderPostNougat() : new DataUsageReaderPreNougat();
    /**
     * Byte counters from the later snapshot (delta*) and the earlier snapshot (total*). Each is
     * null until its read method runs, or when the reader has no value, and a null on either side
     * makes the matching delta column null.
     */
    @Nullable public Long deltaTxBytesWifi, deltaRxBytesWifi, deltaTxBytesCell, deltaRxBytesCell,
        totalTxBytesWifi, totalRxBytesWifi, totalTxBytesCell, totalRxBytesCell;
    /**
     * Milliseconds since boot from SystemClock.elapsedRealtime, taken inside each snapshot, and
     * their difference is stored as DT_DELTA_INTERVAL. Although they are not marked nullable, both
     * stay null until the matching read method has run.
     */
    public Long deltaTimestamp, totalsTimestamp;
    /**
     * Packet and drop counters for the same two snapshots, following the same null rules as the
     * byte fields above.
     */
    @Nullable public Long deltaTxDropsWifi, deltaTxPacketsWifi, deltaTxDropsCell,
            deltaTxPacketsCell, deltaRxDropsWifi, deltaRxPacketsWifi, deltaRxDropsCell, deltaRxPacketsCell, totalTxDropsWifi,
             totalTxPacketsWifi, totalTxDropsCell, totalTxPacketsCell, totalRxDropsWifi, totalRxPacketsWifi, totalRxDropsCell, totalRxPacketsCell;

    /**
     * These three enums together select one counter for DataUsageReader.read: 2 interfaces × 2
     * directions × 3 units give the 12 counters read per snapshot.
     */
    public enum DataInterface {CELL, WIFI}
    public enum DataDirection {TX, RX}
    public enum DataUnit {BYTES, PACKETS, DROPPED}

    /**
     * Column schema walked by fillContentValues: each constant's name is its column name and its
     * class is the declared value type. Every constant carries the same code.
     */
    public enum SaveableField implements DbField {
        DT_DELTA_TX_BYTES_WIFI(3010000, Long.class), DT_DELTA_RX_BYTES_WIFI(3010000, Long.class),
        DT_DELTA_TX_BYTES_CELL(3010000, Long.class), DT_DELTA_RX_BYTES_CELL(3010000, Long.class),
        DT_TOT_TX_BYTES_WIFI(3010000, Long.class), DT_TOT_RX_BYTES_WIFI(3010000, Long.class),
        DT_TOT_TX_BYTES_CELL(3010000, Long.class), DT_TOT_RX_BYTES_CELL(3010000, Long.class),
        DT_DELTA_INTERVAL(3010000, Integer.class),
        DT_DELTA_TX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_TX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_TX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_TX_PACKETS_CELL(3010000, Long.class),
        DT_DELTA_RX_DROPS_WIFI(3010000, Long.class),
        DT_DELTA_RX_PACKETS_WIFI(3010000, Long.class),
        DT_DELTA_RX_DROPS_CELL(3010000, Long.class),
        DT_DELTA_RX_PACKETS_CELL(3010000, Long.class),
        DT_TOT_TX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_TX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_TX_DROPS_CELL(3010000, Long.class),
        DT_TOT_TX_PACKETS_CELL(3010000, Long.class),
        DT_TOT_RX_DROPS_WIFI(3010000, Long.class),
        DT_TOT_RX_PACKETS_WIFI(3010000, Long.class),
        DT_TOT_RX_DROPS_CELL(3010000, Long.class),
        DT_TOT_RX_PACKETS_CELL(3010000, Long.class),;

        public final int code;
        public final Class valueType;

        SaveableField(final int code, Class valueType) {
            this.valueType = valueType;
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override public String getColumnName() {
            return name();
        }

        @Override public Class getType() {
            return valueType;
        }
    }


    /**
     * Passes the query straight to the platform reader, and null means the reader has no value for
     * that combination.
     */
    @Nullable
    public final Long readUsage(DataInterface iface, DataDirection direction, DataUnit unit) {
        return reader.read(iface, direction, unit);
    }

    /**
     * Null-propagating subtraction: latter 1500 and older 1000 give 500, while a null in either
     * argument gives null instead of a NullPointerException from unboxing.
     */
    @Nullable
    public final Long difference(@Nullable final Long latter, @Nullable final Long older) {
        return latter == null || older == null ? null : latter - older;
    }

    @NonNull
    @Override
    public synchronized ContentValues fillContentValues(@NonNull ContentValues contentValues) {

        // Iterating values() gives every declared column a key in enum order, even when its value
        // is null.
        for (SaveableField field : SaveableField.values()) {
            final String columnName = field.getColumnName();
            switch (field) {
                // Delta columns pass the later snapshot first: with totalTxBytesWifi 1000 from
                // readTotals and deltaTxBytesWifi 1800 from readDeltas, the column gets 800.
                case DT_DELTA_TX_BYTES_WIFI:
                    DbUtils.put(contentValues, columnName, difference(deltaTxBytesWifi, totalTxBytesWifi));
                    break;
                case DT_DELTA_RX_BYTES_WIFI:
                    DbUtils.put(contentValues, columnName, difference(deltaRxBytesWifi, totalRxBytesWifi));
                    break;
                case DT_DELTA_TX_BYTES_CELL:
                    DbUtils.put(contentValues, columnName, difference(deltaTxBytesCell, totalTxBytesCell));
                    break;
                case DT_DELTA_RX_BYTES_CELL:
                    DbUtils.put(contentValues, columnName, difference(deltaRxBytesCell, totalRxBytesCell));
                    break;
                // Total columns hold the earlier snapshot's raw counter, not the later one.
                case DT_TOT_TX_BYTES_WIFI:
                    DbUtils.put(contentValues, columnName, totalTxBytesWifi);
                    break;
                case DT_TOT_RX_BYTES_WIFI:
                    DbUtils.put(contentValues, columnName, totalRxBytesWifi);
                    break;
                case DT_TOT_TX_BYTES_CELL:
                    DbUtils.put(contentValues, columnName, totalTxBytesCell);
                    break;
                case DT_TOT_RX_BYTES_CELL:
                    DbUtils.put(contentValues, columnName, totalRxBytesCell);
                    break;
                // Later timestamp minus the earlier one, in milliseconds, so snapshots one minute
                // apart give 60000.
                case DT_DELTA_INTERVAL:
                    DbUtils.put(contentValues, columnName, difference(deltaTimestamp, totalsTimestamp));
                    break;
                case DT_DELTA_TX_DROPS_WIFI:
                    DbUtils.put(contentValues, columnName, difference(deltaTxDropsWifi,
                            totalTxDropsWifi));
                    break;
                case DT_DELTA_TX_PACKETS_WIFI:
                    DbUtils.put(contentValues, columnName, difference(deltaTxPacketsWifi,
                            totalTxPacketsWifi));
                    break;
                case DT_DELTA_TX_DROPS_CELL:
                    DbUtils.put(contentValues, columnName, difference(deltaTxDropsCell,
                            totalTxDropsCell));
                    break;
                case DT_DELTA_TX_PACKETS_CELL:
                    DbUtils.put(contentValues, columnName, difference(deltaTxPacketsCell,
                            totalTxPacketsCell));
                    break;
                case DT_DELTA_RX_DROPS_WIFI:
                    DbUtils.put(contentValues, columnName, difference(deltaRxDropsWifi,
                            totalRxDropsWifi));
                    break;
                case DT_DELTA_RX_PACKETS_WIFI:
                    DbUtils.put(contentValues, columnName, difference(deltaRxPacketsWifi,
                            totalRxPacketsWifi));
                    break;
                case DT_DELTA_RX_DROPS_CELL:
                    DbUtils.put(contentValues, columnName, difference(deltaRxDropsCell,
                            totalRxDropsCell));
                    break;
                case DT_DELTA_RX_PACKETS_CELL:
                    DbUtils.put(contentValues, columnName, difference(deltaRxPacketsCell,
                            totalRxPacketsCell));
                    break;
                case DT_TOT_TX_DROPS_WIFI:
                    DbUtils.put(contentValues, columnName, totalTxDropsWifi);
                    break;
                case DT_TOT_TX_PACKETS_WIFI:
                    DbUtils.put(contentValues, columnName, totalTxPacketsWifi);
                    break;
                case DT_TOT_TX_DROPS_CELL:
                    DbUtils.put(contentValues, columnName, totalTxDropsCell);
                    break;
                case DT_TOT_TX_PACKETS_CELL:
                    DbUtils.put(contentValues, columnName, totalTxPacketsCell);
                    break;
                case DT_TOT_RX_DROPS_WIFI:
                    DbUtils.put(contentValues, columnName, totalRxDropsWifi);
                    break;
                case DT_TOT_RX_PACKETS_WIFI:
                    DbUtils.put(contentValues, columnName, totalRxPacketsWifi);
                    break;
                case DT_TOT_RX_DROPS_CELL:
                    DbUtils.put(contentValues, columnName, totalRxDropsCell);
                    break;
                case DT_TOT_RX_PACKETS_CELL:
                    DbUtils.put(contentValues, columnName, totalRxPacketsCell);
                    break;
                // Every current constant has its own case, so this branch runs only for a constant
                // added without one, and that column is then written as null.
                default:
                    DbUtils.put(contentValues, columnName, (Long) null);
                    break;
            }
        }
        return contentValues;
    }

    /**
     * Takes the later snapshot. Its fields are subtracted from the matching total fields in
     * fillContentValues. It holds the same lock as fillContentValues, so a later read sees its
     * fields.
     */
    public synchronized void readDeltas() {
        // The byte counters are read before the timestamp and the packet and drop counters after
        // it, so the timestamp falls between the reads rather than matching each one exactly.
        deltaTxBytesWifi = readUsage(DataInterface.WIFI, DataDirection.TX, DataUnit.BYTES);
        deltaRxBytesWifi = readUsage(DataInterface.WIFI, DataDirection.RX, DataUnit.BYTES);
        deltaTxBytesCell = readUsage(DataInterface.CELL, DataDirection.TX, DataUnit.BYTES);
        deltaRxBytesCell = readUsage(DataInterface.CELL, DataDirection.RX, DataUnit.BYTES);
        deltaTimestamp = SystemClock.elapsedRealtime();
        deltaTxDropsWifi = readUsage(DataInterface.WIFI, DataDirection.TX, DataUnit.DROPPED);
        deltaTxPacketsWifi = readUsage(DataInterface.WIFI, DataDirection.TX, DataUnit.PACKETS);
        deltaTxDropsCell = readUsage(DataInterface.CELL, DataDirection.TX, DataUnit.DROPPED);
        deltaTxPacketsCell = readUsage(DataInterface.CELL, DataDirection.TX, DataUnit.PACKETS);
        deltaRxDropsWifi = readUsage(DataInterface.WIFI, DataDirection.RX, DataUnit.DROPPED);
        deltaRxPacketsWifi = readUsage(DataInterface.WIFI, DataDirection.RX, DataUnit.PACKETS);
        deltaRxDropsCell = readUsage(DataInterface.CELL, DataDirection.RX, DataUnit.DROPPED);
        deltaRxPacketsCell = readUsage(DataInterface.CELL, DataDirection.RX, DataUnit.PACKETS);
    }

    /**
     * Takes the earlier snapshot. Call it before readDeltas so that each delta column is later
     * minus earlier and DT_DELTA_INTERVAL comes out positive.
     */
    public void readTotals() {
        totalTxBytesWifi = readUsage(DataInterface.WIFI, DataDirection.TX, DataUnit.BYTES);
        totalRxBytesWifi = readUsage(DataInterface.WIFI, DataDirection.RX, DataUnit.BYTES);
        totalTxBytesCell = readUsage(DataInterface.CELL, DataDirection.TX, DataUnit.BYTES);
        totalRxBytesCell = readUsage(DataInterface.CELL, DataDirection.RX, DataUnit.BYTES);
        totalsTimestamp = SystemClock.elapsedRealtime();
        totalTxDropsWifi = readUsage(DataInterface.WIFI, DataDirection.TX, DataUnit.DROPPED);
        totalTxPacketsWifi = readUsage(DataInterface.WIFI, DataDirection.TX, DataUnit.PACKETS);
        totalTxDropsCell = readUsage(DataInterface.CELL, DataDirection.TX, DataUnit.DROPPED);
        totalTxPacketsCell = readUsage(DataInterface.CELL, DataDirection.TX, DataUnit.PACKETS);
        totalRxDropsWifi = readUsage(DataInterface.WIFI, DataDirection.RX, DataUnit.DROPPED);
        totalRxPacketsWifi = readUsage(DataInterface.WIFI, DataDirection.RX, DataUnit.PACKETS);
        totalRxDropsCell = readUsage(DataInterface.CELL, DataDirection.RX, DataUnit.DROPPED);
        totalRxPacketsCell = readUsage(DataInterface.CELL, DataDirection.RX, DataUnit.PACKETS);
    }

    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }
}
