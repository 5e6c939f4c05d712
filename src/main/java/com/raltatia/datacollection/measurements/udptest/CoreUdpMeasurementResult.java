/*
 * Combines several Saveable results into one database row. The Builder collects them in a map
 * keyed by each result's runtime class, so adding two results of the same class keeps only the
 * last one. fillContentValues then lets each part write its own columns into the same
 * ContentValues.
 */
package com.raltatia.datacollection.measurements.udptest;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.HashMap;

public class CoreUdpMeasurementResult implements Saveable {

    @NonNull
    public final HashMap<Class, Saveable> resultsByClass;

    public static class Builder {

        public final HashMap<Class, Saveable> resultsByClass = new HashMap<>();
        public String name;

        @NonNull
        public Builder addResult(@Nullable Saveable saveable) {
            if (saveable == null) {
                return this;
            }

            // Keyed by getClass(), so a later result of the same class replaces the earlier one.
            resultsByClass.put(saveable.getClass(), saveable);
            return this;
        }

        @NonNull
        public CoreUdpMeasurementResult build() {
            return new CoreUdpMeasurementResult(this);
        }
    }

    public CoreUdpMeasurementResult(Builder builder) {
        String name = builder.name;
        // The builder's map is shared rather than copied, so any later addResult on that builder
        // also changes this result.
        this.resultsByClass = builder.resultsByClass;
    }

    @NonNull
    @Override
    public ContentValues fillContentValues(@NonNull ContentValues values) {
        // Written before the parts fill in their values, so a part that puts "name" overwrites it;
        // with HashMap order, which of several such parts wins is not fixed.
        values.put("name", "udptest");

        for (Saveable saveable : resultsByClass.values()) {
            saveable.fillContentValues(values);
        }

        return values;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getScheduleEvent() {
        return ScheduleManager.Event.EMPTY;
    }
}
