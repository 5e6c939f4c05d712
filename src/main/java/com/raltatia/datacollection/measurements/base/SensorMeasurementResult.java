/*
 * Base for single-value sensor results: subclasses list their database fields and map each to a
 * value, and fillContentValues writes one column per field, named by getName. value and accuracy
 * are set from a sensor event; the result reports no schedule event.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.io.Serializable;

public abstract class SensorMeasurementResult implements Saveable, ScalarSensorResult, Serializable {
    public float value;
    public float accuracy;
    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    @NonNull
    @Override
    public ContentValues fillContentValues(ContentValues contentValues) {
        for (DbField field : getFields()) {
            DbUtils.put(contentValues, field.getName(), getValue(field));
        }
        return contentValues;
    }

    @NonNull
    public abstract DbField[] getFields();

    /**
     * Returns the value to store for one of the fields listed by getFields.
     */
    public abstract Object getValue(DbField field);

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setValue(float value) {
        this.value = value;
    }

}
