/*
 * Turns the transfer receiver's current state into a scheduling event, INTENSIVE_DATA_TRANSFER_ON
 * or _OFF, and stores no data.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;

public class IntensiveDataTransferMeasurementResult implements Saveable {
    @Override
    @Nullable
    public ContentValues toContentValues(ContentValues contentValues) {
        // Returns null instead of the given values, so nothing is saved for this result.
        return null;
    }
    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        if (IntensiveDataTransferReceiver.getInstance().isTransferring()) {
            return ScheduleManager.Event.INTENSIVE_DATA_TRANSFER_ON;
        } else {
            return ScheduleManager.Event.INTENSIVE_DATA_TRANSFER_OFF;
        }
    }
}
