/*
 * Holds call direction and error code and message in one lazily created static instance.
 * `toContentValues` writes them into columns named after the `SaveableField` constants. The event
 * is always EMPTY, so this result triggers no schedule change.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class CallParametersMeasurementResult implements Saveable {

    /**
     * Public and static, so every holder of the instance sees the same values.
     */
    public static CallParametersMeasurementResult instance;
    public CallDirection callDirection;
    public String errorCode;
    public String errorMessage;

    public enum CallDirection {
        IN,
        OUT
    }

    @NonNull
    public static CallParametersMeasurementResult getInstance() {
        // The object is created on the first call and reused afterwards.
        if (instance == null) {
            instance = new CallParametersMeasurementResult();
        }
        return instance;
    }

    /**
     * Each constant's enum name is its column name. Its code and type are reported through
     * `DbField`.
     */
    public enum SaveableField implements DbField {

        CE_CODE(3000000, Long.class),
        CE_MSG(3000000, Long.class),
        CALL_DIRECTION(3013000, String.class);

        public final Class type;
        public final int code;

        SaveableField(int code, Class type) {
            this.type = type;
            this.code = code;
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getColumnName() {
            return name();
        }
    }

    /////////////////////////////
    // Functional overrides
    /////////////////////////////

    @NonNull
    @Override
    public ContentValues toContentValues(@NonNull ContentValues values) {
        // All three columns are written in declaration order, and `DbUtils.put` receives a value
        // even when it is null.
        for (SaveableField saveableField : SaveableField.values()) {
            String name = saveableField.getColumnName();
            Object value = null;
            switch (saveableField) {
                case CE_CODE:
                    value = errorCode;
                    break;
                case CE_MSG:
                    value = errorMessage;
                    break;
                case CALL_DIRECTION:
                    // A missing direction is stored as an empty string; otherwise the enum value
                    // itself is passed to `DbUtils.put`.
                    value = callDirection == null ? "" : callDirection;
                    break;
            }
            DbUtils.put(values, name, value);
        }
        return values;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    /////////////////////////////
    // Public methods
    /////////////////////////////

    public void setCallDirection(CallDirection callDirection) {
        this.callDirection = callDirection;
    }

    /**
     * Code and message are always set together, so passing nulls clears both.
     */
    public void setError(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
