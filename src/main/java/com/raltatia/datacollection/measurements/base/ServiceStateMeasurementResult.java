/*
 * Wraps an Android ServiceState and writes its short and long operator names, numeric operator,
 * manual-selection flag, roaming flag and state as six database columns. fillContentValues asks
 * getValue for each SaveableField in declaration order; when no ServiceState is set, every column
 * is written as null. The result reports no schedule event.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.telephony.ServiceState;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class ServiceStateMeasurementResult implements Saveable {

    public ServiceState serviceState;

    @Override
    @NonNull
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    @Override
    @NonNull
    public ContentValues fillContentValues(@NonNull ContentValues contentValues) {

        for (DbField field : SaveableField.values()) {
            DbUtils.put(contentValues, field.getName(), getValue(field));
        }
        return contentValues;
    }

    /**
     * field must be a SaveableField, since any other DbField fails the cast with a
     * ClassCastException. Values are read from the stored ServiceState at the time of the call,
     * not copied when it is set.
     */
    @Nullable
    public Object getValue(DbField field) {
        if (serviceState == null) {
            return null;
        }

        switch ((SaveableField) field) {
            case SS_OPERATOR_ALPHA:
                return serviceState.getOperatorAlphaShort();
            case SS_OPERATOR_ALPHA_LNG:
                return serviceState.getOperatorAlphaLong();
            case SS_IS_MANUAL:
                return serviceState.getIsManualSelection();
            case SS_OPERATOR_NUM:
                return serviceState.getOperatorNumeric();
            case SS_ROAMING:
                // The column is declared Integer, so roaming is stored as 1 or 0.
                return serviceState.getRoaming() ? 1 : 0;
            case SS_STATE:
                return serviceState.getState();
            default:
                return null;
        }
    }

    /**
     * Stores the reference as given; null is accepted and makes every column null on the next
     * fill.
     */
    public void setServiceState(ServiceState serviceState) {
        this.serviceState = serviceState;
    }


    /**
     * Column names come from the constant names, and valueType records the Java type each column
     * holds, which matches what getValue returns, e.g. Integer for SS_STATE.
     */
    public enum SaveableField implements DbField {
        SS_OPERATOR_ALPHA(3000000, String.class),
        SS_OPERATOR_ALPHA_LNG(3000000, String.class),
        SS_IS_MANUAL(3000000, Boolean.class),
        SS_OPERATOR_NUM(3000000, String.class),
        SS_ROAMING(3000000, Integer.class),
        SS_STATE(3000000, Integer.class);

        public final Class valueType;
        public final int code;

        SaveableField(int code, Class valueType) {
            this.valueType = valueType;
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getType() {
            return this.valueType;
        }
    }
}
