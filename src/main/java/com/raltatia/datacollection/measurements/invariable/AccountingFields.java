/*
 * Resolves values for a fixed set of accounting fields on demand, each keyed by an AccountingField
 * constant that also carries a minimum version and a declared value type. getFieldValue is the
 * entry point: UTM fields are read from stored preferences by name, and the rest come from
 * telephony services, measurements, configuration and permission state. Location, network names
 * and the subscription MCC/MNC are kept in public fields once loaded, so later calls reuse them,
 * while roaming and most permission states are measured again on each call. Boolean results are
 * turned into 1 or 0, and unavailable data comes back as null.
 */
package com.raltatia.datacollection.measurements.invariable;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.common.GoogleApiAvailability;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurement;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurementResult;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PermissionMeasurement;
import com.raltatia.datacollection.measurements.base.PermissionMeasurementResult;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

public class AccountingFields {
    @Nullable
    public LocationMeasurementResult locationResult;
    @Nullable
    public PermissionMeasurementResult permissionResult;

    /**
     * These five constants are answered from preferences before the switch in getFieldValue is
     * reached; utmFieldList wraps them so that branch can use contains.
     */
    @NonNull
    public final AccountingField[] utmFields = new AccountingField[]{
            AccountingField.UTM_SOURCE, AccountingField.UTM_MEDIUM, AccountingField.UTM_TERM,
            AccountingField.UTM_CONTENT, AccountingField.UTM_CAMPAIGN
    };
    @NonNull
    public final ArrayList<AccountingField> utmFieldList = new ArrayList<>(Arrays.asList(utmFields));

    @Nullable
    public final LocationMeasurementResult getLocationResult() {
        // The measurement runs only while no result is cached, so if getSaveable yields null the
        // next call measures again.
        if (locationResult == null) {
            LocationMeasurement locationMeasurement = new LocationMeasurement();
            locationMeasurement.perform(null);
            locationResult = (LocationMeasurementResult) locationMeasurement.getSaveable();
        }
        return locationResult;
    }

    @Nullable
    public Object getFieldValue(@NonNull AccountingField field) {
        // The preference key is the constant's name from getName, so UTM_SOURCE is looked up under
        // the key "UTM_SOURCE".
        if (utmFieldList.contains(field)) {
            return PreferenceManager.InstanceHolder.instance.getString(field.getName());
        }
        switch (field) {
            case IS_NETWORK_ROAMING:
                return booleanToInteger(isNetworkRoaming());
            case TOS_NETWORK_NAME:
                // loadNetworkNames fills both networkName and simOperatorName in one telephony
                // read, so whichever name is requested first also loads the other.
                if (networkName == null) {
                    loadNetworkNames();
                }
                return networkName;
            case TOS_NETWORK_NAME_SIM:
                if (simOperatorName == null) {
                    loadNetworkNames();
                }
                return simOperatorName;
            case TOS_SB_NETWORK_ID:
                return getMccMnc();
            case TOS_LATITUDE:
                // Latitude and longitude both go through getLocationResult, so asking for both
                // reuses a single location measurement.
                LocationMeasurementResult latitudeResult = getLocationResult();
                return latitudeResult != null ? latitudeResult.getLocation().getLatitude() : null;
            case TOS_LONGITUDE:
                LocationMeasurementResult longitudeResult = getLocationResult();
                return longitudeResult != null ? longitudeResult.getLocation().getLongitude() : null;
            case TOS_GOOGLE_PLAY_SERVICES_VERSION:
                // This is the constant built into the Play services client library, not a value
                // queried from the device at runtime.
                return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            case IS_CORE_ENABLED:
                // The configuration flags are converted to 1 or 0 here, so the stored value is an
                // Integer even though the enum declares Boolean.
                return booleanToInteger(ConfigManager.getInstance().getConfig().isCoreEnabled());
            case IS_SPEED_CELL_ENABLED:
                return booleanToInteger(ConfigManager.getInstance().getConfig().isSpeedCellEnabled());
            case IS_SPEED_WIFI_ENABLED:
                return booleanToInteger(ConfigManager.getInstance().getConfig().isSpeedWifiEnabled());
            case PM_ACCESS_COARSE_LOCATION:
                return getPermissionState(Manifest.permission.ACCESS_COARSE_LOCATION);
            case PM_ACCESS_FINE_LOCATION:
                return getPermissionState(Manifest.permission.ACCESS_FINE_LOCATION);
            case PM_READ_PHONE_STATE:
                return getPermissionState(Manifest.permission.READ_PHONE_STATE);
            case PM_ACCESS_BACKGROUND_LOCATION:
                return PermissionsManager.SingletonHolder.instance.getBackgroundLocationPermissionState();
        }
        // Each current constant returns from the UTM branch or from a case above, so this is
        // reached only by constants without a case.
        return null;
    }

    /**
     * Holds the MCC/MNC once loadSubscriptionInfo finds an active default data subscription, and
     * stays null otherwise.
     */
    @Nullable
    public String subscriptionMccMnc;

    @SuppressLint("NewApi")
    @Nullable
    @VisibleForTesting
    public String getMccMnc() {
        if (subscriptionMccMnc == null) {
            // Below API level 24 the subscription lookup is skipped and null is returned without
            // caching, so this check repeats on every call.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return null;
            } else {
                loadSubscriptionInfo();
            }
        }
        return subscriptionMccMnc;
    }

    @Nullable
    @VisibleForTesting
    public Boolean isNetworkRoaming() {
        // No cache is kept: every call performs a fresh cell info measurement.
        CellInfoMeasurement cellInfoMeasurement = new CellInfoMeasurement();
        cellInfoMeasurement.perform(null);
        CellInfoMeasurementResult cellInfoMeasurementResult = (CellInfoMeasurementResult) cellInfoMeasurement.getSaveable();

        // A ClassCastException from a non-Boolean value or a NullPointerException from a missing
        // result both give null, which booleanToInteger then passes through as null.
        try {
            return (Boolean) cellInfoMeasurementResult.getValue(CellInfoMeasurementResult.SaveableField.IS_NETWORK_ROAMING);
        } catch (ClassCastException | NullPointerException exception) {
            return null;
        }
    }

    @Nullable
    @VisibleForTesting
    public static Integer booleanToInteger(@Nullable Boolean aBoolean) {
        if (aBoolean == null) {
            return null;
        }
        // For example, true gives 1, false gives 0 and null gives null.
        return aBoolean ? 1 : 0;
    }

    public String networkName;
    public String simOperatorName;

    public final Object getPermissionState(String permission) {
        PermissionMeasurement permissionMeasurement = new PermissionMeasurement();
        permissionMeasurement.perform(null);
        // permissionResult is overwritten on every call, so the field holds the most recent
        // measurement, not a cache.
        permissionResult = (PermissionMeasurementResult) permissionMeasurement.getSaveable();
        return permissionResult.getPermissionStatus(permission);
    }

    public final void loadNetworkNames() {
        TelephonyManager telephonyManager = (TelephonyManager) RaltaTiaNdcSdk.context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Both names come from the SDK-wide context; if either is returned as null, the matching
        // case in getFieldValue loads them again on the next request.
        networkName = telephonyManager.getNetworkOperatorName();
        simOperatorName = telephonyManager.getSimOperatorName();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @VisibleForTesting
    public void loadSubscriptionInfo() {
        // Without permission to read phone state this returns before any lookup, leaving
        // subscriptionMccMnc null so a later getMccMnc call tries again.
        if (!PermissionsManager.SingletonHolder.instance.canReadPhoneState()) {
            return;
        }

        try {
            SubscriptionManager subscriptionManager = (SubscriptionManager) RaltaTiaNdcSdk.context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if (subscriptionManager != null) {
                SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
                if (subscriptionInfo != null) {
                    // MCC and MNC are joined as decimal text, so MCC 310 and MNC 260 give
                    // "310260".
                    subscriptionMccMnc = "" + subscriptionInfo.getMcc() + subscriptionInfo.getMnc();
                    subscriptionMccMnc = subscriptionMccMnc.equals("null")
                            ? null : subscriptionMccMnc;
                }
            }
        } catch (NoClassDefFoundError ignored) { }
    }

    /**
     * Helpers for splitting referrer campaign parameters of the form key=value.
     */
    public static class ReferrerDataParser {

        /**
         * Returns the index of the equals sign in campaignParam.
         *
         * @param campaignParam key-value string input.
         * @return index of equals sign '=' in {@code campaignParam}.
         */
        public static int indexOfEquals(@NonNull String campaignParam) {
            // Returns -1 when there is no equals sign; for "utm_source=google" the result is 10.
            return campaignParam.indexOf("=");
        }
    }

    @SuppressWarnings("unused")
    public enum AccountingField implements DbField {
        /**
         * Each constant's minVersion and valueType are exposed to the DbField interface through
         * getMinVersion and getType.
         */
        UTM_SOURCE(3019000, String.class),
        UTM_MEDIUM(3019000, String.class),
        UTM_TERM(3019000, String.class),
        UTM_CONTENT(3019000, String.class),
        UTM_CAMPAIGN(3019000, String.class),

        PM_READ_PHONE_STATE(3028000, Integer.class),
        PM_ACCESS_FINE_LOCATION(3028000, Integer.class),
        PM_ACCESS_COARSE_LOCATION(3028000, Integer.class),
        PM_ACCESS_BACKGROUND_LOCATION(3043000, Integer.class),
        IS_NETWORK_ROAMING(3028000, Boolean.class),
        IS_CORE_ENABLED(3028000, Boolean.class),
        IS_SPEED_CELL_ENABLED(3028000, Boolean.class),
        IS_SPEED_WIFI_ENABLED(3028000, Boolean.class),
        TOS_NETWORK_NAME(3028000, String.class),
        TOS_NETWORK_NAME_SIM(3028000, String.class),
        TOS_SB_NETWORK_ID(3028000, String.class),
        TOS_LATITUDE(3029000, Double.class),
        TOS_LONGITUDE(3029000, Double.class),
        TOS_GOOGLE_PLAY_SERVICES_VERSION(3033000, Integer.class);

        public final int minVersion;
        public final Class valueType;

        AccountingField(int minVersion, Class valueType) {
            this.minVersion = minVersion;
            this.valueType = valueType;
        }

        @Override
        public int getMinVersion() {
            return this.minVersion;
        }

        @Override
        public String getName() {
            // The constant name serves both as the field name and as the preference key for UTM
            // values, so renaming a constant changes which stored value it reads.
            return this.name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }
}
