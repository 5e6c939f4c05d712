/*
 * Combines several Saveable objects into one database row. The Builder collects them in a map
 * keyed by each object's class, and build hands that map and the name to the result.
 * toContentValues writes the name and then lets every collected saveable add its own columns to
 * the same ContentValues.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.HashMap;

public class CoreReportMeasurementResult implements Saveable {

    public String name = "";
    @NonNull
    public final HashMap<Class, Saveable> saveables;

    private CoreReportMeasurementResult(Builder builder) {

        name = builder.name;
        // The result keeps the builder's own map rather than a copy, so saveables added to the
        // builder after build also appear here.
        saveables = builder.saveables;
    }

    @NonNull
    @Override
    public ContentValues toContentValues(@NonNull ContentValues contentValues) {

        // The name is written first, so a saveable that puts its own "name" key overwrites it.
        contentValues.put("name", name);

        // HashMap iteration order is unspecified, so when two saveables write the same key, which
        // value remains is not fixed.
        for (Saveable saveable : saveables.values()) {
            saveable.toContentValues(contentValues);
        }

        return contentValues;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static class Builder {

        public String name;

        @NonNull
        public final HashMap<Class, Saveable> saveables;

        public Builder() {
            saveables = new HashMap<>();
        }

        @NonNull
        public Builder addSaveable(@NonNull Saveable saveable) {
            // Only one entry is kept per class: adding a second saveable of the same class
            // replaces the first.
            saveables.put(saveable.getClass(), saveable);
            return this;
        }

        @NonNull
        public CoreReportMeasurementResult build() {

            return new CoreReportMeasurementResult(this);
        }

    }
}
