/*
 * Reads per-uid traffic counters from TrafficStats for every running app process at two moments,
 * then keeps the uid whose received plus sent bytes grew the most. captureStart fills
 * startSnapshot; captureEnd fills endSnapshot, picks the uid and copies that uid's start and end
 * maps into baselineStats and currentStats. toContentValues reads only those two maps, the two
 * times and the package name, so totals and deltas appear only after captureEnd has run. Byte
 * fields are written on SDK 21 and below, packet fields on 12 to 21, and package name and interval
 * on 23 and below.
 */
package com.raltatia.datacollection.measurements.base;

import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppDataUsageMeasurementResult implements Saveable {

    /**
     * Both times come from SystemClock.elapsedRealtime, which counts from boot including sleep, so
     * changes to the wall clock do not shift the interval.
     */
    public Long startRealtime;
    public Long endRealtime;

    public Map<String, Long> baselineStats;
    public Map<String, Long> currentStats;

    /**
     * Keyed by uid; each value maps a SaveableField name to the counter read from TrafficStats for
     * that uid.
     */
    public SparseArray<Map<String, Long>> startSnapshot;
    public SparseArray<Map<String, Long>> endSnapshot;
    /**
     * Holds 0 until captureEnd sets it, and -1 when no uid is found in both snapshots.
     */
    public int uid;

    @Nullable
    public String packageName;

    @Override
    @NonNull
    public synchronized ContentValues toContentValues(@NonNull ContentValues values) {
        // Each field gets a put call, and its value stays null when the SDK range or missing data
        // rules it out.
        for (SaveableField field : SaveableField.values()) {
            String key = field.getKey();
            Object value = null;
            switch (field) {
                case DT_APP_0_PACKAGE:
                    // Only SDK 23 and below record the package name; on newer versions it is put
                    // as null.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        break;
                    }

                    value = packageName;
                    break;

                case DT_APP_0_TOT_RX_BYTES:
                case DT_APP_0_TOT_TX_BYTES:
                    // A null lower bound means no lower limit, so bytes are reported on any SDK up
                    // to 21, while packets need 12 to 21.
                    value = getFieldValue(field, null, 21);
                    break;

                case DT_APP_0_TOT_RX_PACKETS:
                case DT_APP_0_TOT_TX_PACKETS:
                    value = getFieldValue(field, 12, 21);
                    break;

                // Deltas are computed from the totals recorded for the same uid
                case DT_APP_0_DELTA_RX_BYTES:
                    value = getFieldDelta(SaveableField.DT_APP_0_TOT_RX_BYTES, null, 21);
                    break;
                case DT_APP_0_DELTA_RX_PACKETS:
                    value = getFieldDelta(SaveableField.DT_APP_0_TOT_RX_PACKETS, 12, 21);
                    break;
                case DT_APP_0_DELTA_TX_BYTES:
                    value = getFieldDelta(SaveableField.DT_APP_0_TOT_TX_BYTES, null, 21);
                    break;
                case DT_APP_0_DELTA_TX_PACKETS:
                    value = getFieldDelta(SaveableField.DT_APP_0_TOT_TX_PACKETS, 12, 21);
                    break;

                case DT_APP_0_DELTA_INTERVAL:
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        break;
                    }
                    // endRealtime is unset when captureEnd has not run or got a null process list.
                    if (endRealtime == null) {
                        break;
                    }
                    // For example, a start of 100000 and an end of 105000 give an interval of 5000
                    // ms.
                    value = endRealtime - startRealtime;
                    break;
            }
            DbUtils.put(values, key, value);
        }
        return values;
    }

    /**
     * Returns how much one total counter of the chosen uid grew, or null outside the SDK bounds or
     * without both maps. Bounds are inclusive: SDK 21 with sdkEnd 21 still passes. Example:
     * baseline rx 1000 and current rx 4000 give 3000.
     */
    @Nullable
    public final Long getFieldDelta(@NonNull SaveableField field, @Nullable Integer sdkStart,
            @Nullable Integer sdkEnd) {

        if (sdkStart != null
                && Build.VERSION.SDK_INT < sdkStart) {
            return null;
        }

        if (sdkEnd != null
                && Build.VERSION.SDK_INT > sdkEnd) {
            return null;
        }

        if (this.baselineStats == null || this.currentStats == null) {
            return null;
        }

        return this.currentStats.get(field.name()) - this.baselineStats.get(field.name());
    }

    /**
     * Reads the end-of-window total for the chosen uid, with the same inclusive SDK bounds and
     * null results as getFieldDelta.
     */
    @Nullable
    public final Long getFieldValue(@NonNull SaveableField field, @Nullable Integer sdkStart,
            @Nullable Integer sdkEnd) {
        if (sdkStart != null
                && Build.VERSION.SDK_INT < sdkStart) {
            return null;
        }

        if (sdkEnd != null
                && Build.VERSION.SDK_INT > sdkEnd) {
            return null;
        }

        if (this.currentStats == null) {
            return null;
        }

        // Keys are SaveableField names, matching how getUidSnapshot stores them.
        return this.currentStats.get(field.name());
    }

    /**
     * A null process list leaves startSnapshot and startRealtime unset; captureEnd then finds no
     * common uid and the deltas come out null.
     */
    @SuppressWarnings("unchecked")
    public void captureStart() {
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = getRunningProcesses();

        if (runningProcesses == null) {
            return;
        }

        this.startRealtime = SystemClock.elapsedRealtime();
        this.startSnapshot = new SparseArray();

        // One entry per process; processes that share a uid write to the same key, and the last
        // reading wins.
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
            this.startSnapshot.put(runningProcess.uid, getUidSnapshot(runningProcess.uid));
        }
    }

    /**
     * Takes the end snapshot, then picks the uid whose combined rx and tx bytes grew most since
     * the start. It holds the same lock as toContentValues, so a later read sees its fields.
     */
    public synchronized void captureEnd() {
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = getRunningProcesses();

        if (runningProcesses == null) {
            return;
        }

        this.endRealtime = SystemClock.elapsedRealtime();
        this.endSnapshot = new SparseArray();

        for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
            this.endSnapshot.put(runningProcess.uid, getUidSnapshot(runningProcess.uid));
        }

        // Starting both at -1 lets any uid with zero or positive growth beat the initial value; on
        // ties the first uid met is kept, since the test is strictly greater.
        int highest_uid = -1;
        long highest_difference = -1;

        if (startSnapshot != null && endSnapshot != null) {
            for (int i = 0; i < endSnapshot.size(); i++) {
                int uid = endSnapshot.keyAt(i);
                Map<String, Long> endData = endSnapshot.get(uid);
                Map<String, Long> startData = startSnapshot.get(uid, null);
                if (startData != null && endData != null) {
                    // Example: start rx 1000 and tx 500, end rx 4000 and tx 700, give 4700 minus
                    // 1500, so 3200.
                    long delta = sumBytes(endData)
                            .subtract(sumBytes(startData))
                            .longValue();

                    if (delta > highest_difference) {
                        highest_difference = delta;
                        highest_uid = uid;
                    }
                }

            }
        }

        // It stays -1 when no uid is in both snapshots; the SparseArray lookups below then find no
        // entry and return null, so totals and deltas are written as null.
        this.uid = highest_uid;

        // RaltaTiaNdcSdk.applicationContext must be set before captureEnd runs.
        this.packageName = RaltaTiaNdcSdk.applicationContext
                .getPackageManager()
                .getNameForUid(this.uid);

        if (endSnapshot != null) {
            this.currentStats = endSnapshot.get(this.uid);
        }

        if (startSnapshot != null) {
            this.baselineStats = startSnapshot.get(this.uid, null);
        }
    }

    /**
     * Adds rx and tx as BigInteger so the sum cannot overflow a long; captureEnd narrows the
     * difference back with longValue, which keeps the low 64 bits.
     */
    public final BigInteger sumBytes(Map<String, Long> application_data) {

        return BigInteger.valueOf(
                application_data.get(SaveableField.DT_APP_0_TOT_RX_BYTES.name())
        ).add(
                BigInteger.valueOf(application_data.get(SaveableField.DT_APP_0_TOT_TX_BYTES.name()))
        );
    }

    /**
     * Falls back to an empty list when the activity service is unavailable; the platform call
     * itself can return null, which both capture methods treat as nothing to record.
     */
    public final List<ActivityManager.RunningAppProcessInfo> getRunningProcesses() {
        ActivityManager am = (ActivityManager) RaltaTiaNdcSdk
                .applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = new ArrayList<>();

        if (am != null) {
            runningAppProcesses = am.getRunningAppProcesses();
        }

        return runningAppProcesses;
    }

    @NonNull
    public final Map<String, Long> getUidSnapshot(int uid) {
        // The four counters come from four separate TrafficStats calls, so they are read one after
        // another, not as one atomic sample.
        Map<String, Long> stats = new HashMap<>();

        stats.put(SaveableField.DT_APP_0_TOT_RX_BYTES.name(), TrafficStats.getUidRxBytes(uid));
        stats.put(SaveableField.DT_APP_0_TOT_TX_BYTES.name(), TrafficStats.getUidTxBytes(uid));

        stats.put(SaveableField.DT_APP_0_TOT_RX_PACKETS.name(),
                TrafficStats.getUidRxPackets(uid));
        stats.put(SaveableField.DT_APP_0_TOT_TX_PACKETS.name(),
                TrafficStats.getUidTxPackets(uid));

        return stats;
    }

    /**
     * Constant names serve both as stored column keys and as snapshot map keys, so renaming one
     * changes both; every field shares the same category value.
     */
    public enum SaveableField implements DbField {
        DT_APP_0_PACKAGE(3021000, String.class),
        DT_APP_0_TOT_RX_BYTES(3021000, Long.class),
        DT_APP_0_TOT_RX_PACKETS(3021000, Long.class),
        DT_APP_0_TOT_TX_BYTES(3021000, Long.class),
        DT_APP_0_TOT_TX_PACKETS(3021000, Long.class),
        DT_APP_0_DELTA_INTERVAL(3021000, Long.class),
        DT_APP_0_DELTA_RX_BYTES(3021000, Long.class),
        DT_APP_0_DELTA_RX_PACKETS(3021000, Long.class),
        DT_APP_0_DELTA_TX_BYTES(3021000, Long.class),
        DT_APP_0_DELTA_TX_PACKETS(3021000, Long.class);


        public final int category;
        public final Class valueType;

        SaveableField(int category, Class valueType) {
            this.valueType = valueType;
            this.category = category;
        }

        @Override
        public int getCategory() {
            return category;
        }

        @Override
        public String getKey() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }

    @Override
    @NonNull
    public ScheduleManager.Event getEvent() {
        // Data usage results raise no schedule event.
        return ScheduleManager.Event.EMPTY;
    }
}
