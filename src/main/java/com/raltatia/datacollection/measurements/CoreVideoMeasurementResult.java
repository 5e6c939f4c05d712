/*
 * Bundles a name with sub-results keyed by each result's runtime class, and saves them as one
 * Saveable. putContentValues writes the name first, then lets every sub-result add its own columns
 * to the same ContentValues, so a later key overwrites an earlier one. The builder drops null
 * results, and a second result of the same class replaces the first. The schedule event is always
 * EMPTY.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.HashMap;

public class CoreVideoMeasurementResult implements Saveable {

    public String name = "";
    @NonNull
    public final HashMap<Class, Saveable> subResults;

    public CoreVideoMeasurementResult(Builder builder) {
        name = builder.name;
        // The builder's map is taken by reference rather than copied, so sub-results added through
        // the builder after build() also appear in this result.
        subResults = builder.subResults;
    }

    @NonNull
    @Override
    public ContentValues putContentValues(@NonNull ContentValues contentValues) {
        contentValues.put("name", name);

        // HashMap iteration order is unspecified, so if two sub-results write the same column,
        // which value survives is not fixed.
        for (Saveable saveable : subResults.values()) {
            saveable.putContentValues(contentValues);
        }

        return contentValues;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getScheduleEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public static class Builder {
        public String name;
        public final HashMap<Class, Saveable> subResults = new HashMap<>();

        @NonNull
        public Builder addSubResult(@Nullable Saveable result) {
            if (result != null) {
                subResults.put(result.getClass(), result);
            }
            return this;
        }

        @NonNull
        public CoreVideoMeasurementResult build() {
            return new CoreVideoMeasurementResult(this);
        }

    }
}
