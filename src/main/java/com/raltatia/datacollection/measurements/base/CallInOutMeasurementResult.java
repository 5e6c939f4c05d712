/*
 * Turns a telephony call state into a three-valued flag and maps that flag to a schedule event. It
 * adds no database columns of its own.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;

public class CallInOutMeasurementResult implements Saveable {

    public Boolean callActive;

    /////////////////////////////
    // Functional overrides
    /////////////////////////////

    @Override
    public ContentValues toContentValues(ContentValues values) {
        // No columns are added, so the values come back unchanged.
        return values;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        // Null means no idle, ringing or off-hook state has been set since creation.
        if (callActive == null) {
            return ScheduleManager.Event.EMPTY;
        }
        return callActive ? ScheduleManager.Event.CALL_STARTED : ScheduleManager.Event.CALL_ENDED;
    }

    /////////////////////////////
    // Public methods
    /////////////////////////////

    public void setCallState(int callState) {
        // An unknown state matches neither branch and leaves the previous flag as it was.
        if (callState == TelephonyManager.CALL_STATE_IDLE) {
            callActive = false;
        }
        if (callState == TelephonyManager.CALL_STATE_RINGING ||
                callState == TelephonyManager.CALL_STATE_OFFHOOK) {
            callActive = true;
        }
    }
}
