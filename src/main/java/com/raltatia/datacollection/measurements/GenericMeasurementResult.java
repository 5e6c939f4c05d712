/*
 * Holds a measurement's name and its sub-results, keyed by class, and saves them as a single
 * composite row. putContentValues writes the name, then each sub-result's columns, into the same
 * ContentValues. Results can be assembled through the builder, which keys each one by its runtime
 * class. They can also be assembled through putSubResult, which accepts any class key.
 */
package com.raltatia.datacollection.measurements;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

import java.util.HashMap;

@Expose
public class GenericMeasurementResult implements Saveable {

    public String name = "";
    public HashMap<Class, Saveable> subResults;

    public GenericMeasurementResult() {
        subResults = new HashMap<>();
    }

    public GenericMeasurementResult(@NonNull Builder builder) {
        name = builder.name;
        // The builder's map is shared rather than copied, so later builder additions show up here.
        subResults = builder.subResults;
    }

    /**
     * Returns the value previously stored under the key, or null if there was none. The key need
     * not match value's runtime class, unlike in Builder.addSubResult.
     */
    public Saveable putSubResult(Class key, Saveable value) {
        return subResults.put(key, value);
    }

    public void setName(String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public ContentValues putContentValues(@NonNull ContentValues contentValues) {
        // The name goes in first, so any sub-result that also writes a "name" column overrides it.
        contentValues.put("name", name);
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

    @Expose
    public Saveable getSubResult(Class key) {
        return subResults.get(key);
    }

    public static class Builder {
        public String name;
        public final HashMap<Class, Saveable> subResults = new HashMap<>();

        @NonNull
        public Builder addSubResult(@NonNull Saveable result) {
            // result must not be null, because getClass() on null throws NullPointerException. A
            // later result of the same class replaces the earlier one.
            subResults.put(result.getClass(), result);
            return this;
        }

        @NonNull
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public GenericMeasurementResult build() {
            return new GenericMeasurementResult(this);
        }

    }
}
