/*
 * Combines the sub-results of one speed run into a single database row. The Builder keeps one
 * Saveable per class, dropping nulls and letting a later one of the same class replace an earlier
 * one. putInto writes a name of "test" and then lets each sub-result add its own columns.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.HashMap;

public class CoreSpeedMeasurementResult implements Saveable {

    @NonNull
    public final HashMap<Class, Saveable> results;

    @NonNull
    @Override
    public ContentValues putInto(@NonNull ContentValues cv) {
        cv.put("name", "test");
        // ContentValues.put overwrites, so a sub-result that writes "name" replaces "test"; when
        // two sub-results write the same key, HashMap order decides which one wins.
        for (Saveable s : results.values()) {
            s.putInto(cv);
        }

        return cv;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    private CoreSpeedMeasurementResult(Builder builder) {
        this.results = builder.savers;
    }

    public static class Builder {
        @NonNull
        public final HashMap<Class, Saveable> savers = new HashMap<>();

        public String label;

        @NonNull
        public Builder addSaveable(@Nullable Saveable saver) {
            if (saver != null) {
                savers.put(saver.getClass(), saver);
            }

            return this;
        }

        @NonNull
        public CoreSpeedMeasurementResult build() {
            return new CoreSpeedMeasurementResult(this);
        }
    }
}
