/*
 * Captures the device's active SIM subscriptions once, in the constructor, and turns them into
 * database columns on demand. The constructor reads the active count and an MCC+MNC list through
 * the SubscriptionManager returned by TelephonyUtils. It then looks up the subscription tied to
 * the given TelephonyManager. getFieldValue maps each SaveableField to a value from that captured
 * state, and toContentValues writes every field through it. The stored row therefore reflects the
 * moment of construction, except the default-SIM flags, which are read from the system when the
 * row is built.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.TelephonyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionMeasurementResult implements Saveable {
    /**
     * Stays null when the API level is below LOLLIPOP_MR1 or no SubscriptionInfo is found; the
     * SB_ID and SB_IS_* columns then store null.
     */
    public Integer subscriptionId;
    public int activeSubscriptionCount;
    /**
     * JSON array text such as ["310260","26201"], or null when no list was obtained or the list
     * was empty.
     */
    public String mccMncList;

    @Nullable
    public SubscriptionInfo subscriptionInfo;

    public SubscriptionMeasurementResult(TelephonyUtils telephonyUtils,
                                         @NonNull TelephonyManager telephonyManager) {
        Context context = RaltaTiaNdcSdk.context;

        @SuppressWarnings("ConstantConditions")
        SubscriptionManager subscriptionManager =
                telephonyUtils.getSubscriptionManager(context);

        // Without the manager or the phone state permission, activeSubscriptionCount stays 0 and
        // mccMncList stays null.
        if (subscriptionManager != null && PermissionsManager.SingletonHolder.instance.hasPhoneStatePermission()) {
            activeSubscriptionCount = subscriptionManager.getActiveSubscriptionInfoCount();
            List<SubscriptionInfo> subscriptionInfoList = subscriptionManager
                    .getActiveSubscriptionInfoList();

            if (subscriptionInfoList != null) {
                List<String> mccMncStringList = new ArrayList<>();
                for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
                    // The leading empty string makes the two ints concatenate rather than add: MCC
                    // 310 and MNC 260 give "310260", not 570.
                    mccMncStringList.add("" + subscriptionInfo.getMcc()
                            + subscriptionInfo.getMnc());
                }

                if (mccMncStringList.size() > 0) {
                    mccMncList = new JSONArray(mccMncStringList).toString();
                }
            }
        }

        // SubscriptionInfo is looked up only from LOLLIPOP_MR1 on, and this lookup does not depend
        // on the permission check above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            subscriptionInfo = telephonyUtils.getSubscriptionInfo(context, telephonyManager);
            if (subscriptionInfo != null) {
                subscriptionId = subscriptionInfo.getSubscriptionId();
            }
        }
    }

    @NonNull
    @Override
    public ContentValues toContentValues(@NonNull ContentValues contentValues) {
        // Every SaveableField gets a column, with getFieldValue supplying null for values that
        // could not be read.
        for (DbField column : SaveableField.values()) {
            DbUtils.put(contentValues, column.getColumnName(), getFieldValue(column));
        }

        return contentValues;
    }

    /**
     * Gates the default voice, data and SMS subscription lookups in getFieldValue.
     */
    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    @NonNull
    @Override
    public ScheduleManager.Event getScheduleEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    @Nullable
    public Object getFieldValue(DbField dbField) {
        // The cast throws ClassCastException if a DbField from another enum is passed.
        switch ((SaveableField) dbField) {
            case SB_ACTIVE_COUNT:
                return activeSubscriptionCount;
            case SB_MCCMNC_LIST:
                // An absent list is stored as an empty string rather than null.
                return mccMncList != null ? mccMncList : "";
            case SB_ID:
                return subscriptionId;
            case SB_IS_DEFAULT_SIM:
                // Compares the system default subscription id, read now, with the captured id:
                // default 2 and subscriptionId 2 give true. Before Nougat, or without an id, the
                // column is null rather than false.
                return isNougatOrLater() && subscriptionId != null ?
                        SubscriptionManager.getDefaultSubscriptionId() == subscriptionId :
                        null;
            case SB_IS_VOICE_SIM:
                return isNougatOrLater() && subscriptionId != null ?
                        SubscriptionManager.getDefaultVoiceSubscriptionId() == subscriptionId :
                        null;
            case SB_IS_DATA_SIM:
                return isNougatOrLater() && subscriptionId != null ?
                        SubscriptionManager.getDefaultDataSubscriptionId() == subscriptionId :
                        null;
            case SB_IS_SMS_SIM:
                return isNougatOrLater() && subscriptionId != null ?
                        SubscriptionManager.getDefaultSmsSubscriptionId() == subscriptionId :
                        null;
            case SB_DATA_ROAMING:
                return subscriptionInfo != null ? subscriptionInfo.getDataRoaming() : null;
            case SB_CARRIER_NAME:
                return subscriptionInfo != null ? subscriptionInfo.getCarrierName() : null;
            case SB_DISPLAY_NAME:
                return subscriptionInfo != null ? subscriptionInfo.getDisplayName() : null;
            case SB_NETWORK_ID:
                return subscriptionInfo != null ?
                        "" + subscriptionInfo.getMcc() + subscriptionInfo.getMnc() :
                        null;
            case SB_SLOT_INDEX:
                return subscriptionInfo != null ? subscriptionInfo.getSimSlotIndex() : null;
            default:
                return null;
        }
    }

    public enum SaveableField implements DbField {
        /**
         * Column names come from name(), so renaming a constant renames its database column.
         */
        SB_ACTIVE_COUNT(3000000, Integer.class),
        SB_MCCMNC_LIST(3000000, JSONObject.class),
        SB_ID(3021000, Integer.class),
        SB_IS_DEFAULT_SIM(3021000, Boolean.class),
        SB_IS_VOICE_SIM(3021000, Boolean.class),
        SB_IS_DATA_SIM(3021000, Boolean.class),
        SB_IS_SMS_SIM(3021000, Boolean.class),
        SB_DATA_ROAMING(3021000, Integer.class),
        SB_CARRIER_NAME(3021000, String.class),
        SB_DISPLAY_NAME(3021000, String.class),
        SB_NETWORK_ID(3021000, String.class),
        SB_SLOT_INDEX(3021000, Integer.class);

        public final int sinceVersion;
        public final Class valueType;

        SaveableField(int sinceVersion, Class valueType) {
            this.sinceVersion = sinceVersion;
            this.valueType = valueType;
        }

        @Override
        public int getSinceVersion() {
            return sinceVersion;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }
}
