/*
 * Stores one snapshot of network capability flags as nullable Boolean fields and writes them as
 * database columns. Callers fill the fields through the public setters or by direct assignment,
 * then call toContentValues. That method walks every SaveableField constant, uses a switch to pick
 * the field that matches the constant, and hands the column name and value to DbUtils.put. The
 * enum supplies each column's name, version and type through the DbField interface. getEvent
 * always returns null, so this result never produces a schedule event.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.io.Serializable;

/**
 * Implements Saveable so the rows can be written, and Serializable, so every field must stay a
 * serializable type; the Boolean wrappers meet that.
 */
public class NetworkCapabilitiesMeasurementResult
        implements Saveable, Serializable {

    /**
     * Each capability field is a nullable Boolean, and null means it was never set.
     * toContentValues passes that null on to DbUtils.put for the field's column.
     */
    public Boolean captivePortal;

    public Boolean cbsAvailable;

    public Boolean dunAvailable;
    public Boolean eimsAvailable;
    public Boolean imsAvailable;
    public Boolean foregroundApps;
    public Boolean fotaAvailable;
    public Boolean iaAvailable;
    public Boolean internetAvailable;
    public Boolean mmsAvailable;

    /**
     * The not* fields hold the positive form of a negative condition, so notMetered true means the
     * network is unmetered; their columns keep the same NOT_ prefix.
     */
    public Boolean notCongested;
    public Boolean notMetered;
    public Boolean notRestricted;
    public Boolean notRoaming;
    public Boolean notSuspended;
    public Boolean notVpn;
    public Boolean rcsAvailable;

    public Boolean suplAvailable;

    public Boolean trusted;
    public Boolean validated;

    public Boolean transportLowpan;

    public Boolean wifiP2pAvailable;

    public Boolean xcapAvailable;

    public Boolean transportWifiAware;

    public Boolean transportCellular;

    public Boolean transportWifi;

    public Boolean transportBluetooth;

    public Boolean transportEthernet;

    public Boolean transportVpn;

    /**
     * Each setter only assigns its field and does no checks. The fields are also public, so either
     * route leaves the same state for toContentValues.
     */
    public void setTrusted(Boolean trusted) {
        this.trusted = trusted;
    }

    public void setNotSuspended(Boolean notSuspended) {
        this.notSuspended = notSuspended;
    }

    public void setNotRoaming(Boolean notRoaming) {
        this.notRoaming = notRoaming;
    }

    public void setXcapAvailable(Boolean xcapAvailable) {
        this.xcapAvailable = xcapAvailable;
    }

    public void setSuplAvailable(Boolean suplAvailable) {
        this.suplAvailable = suplAvailable;
    }

    public void setNotRestricted(Boolean notRestricted) {
        this.notRestricted = notRestricted;
    }

    public void setRcsAvailable(Boolean rcsAvailable) {
        this.rcsAvailable = rcsAvailable;
    }

    public void setNotMetered(Boolean notMetered) {
        this.notMetered = notMetered;
    }

    public void setIaAvailable(Boolean iaAvailable) {
        this.iaAvailable = iaAvailable;
    }

    public void setEimsAvailable(Boolean eimsAvailable) {
        this.eimsAvailable = eimsAvailable;
    }

    public void setDunAvailable(Boolean dunAvailable) {
        this.dunAvailable = dunAvailable;
    }

    public void setCbsAvailable(Boolean cbsAvailable) {
        this.cbsAvailable = cbsAvailable;
    }

    public void setTransportCellular(Boolean transportCellular) {
        this.transportCellular = transportCellular;
    }

    public void setTransportWifiAware(Boolean transportWifiAware) {
        this.transportWifiAware = transportWifiAware;
    }

    public void setTransportWifi(Boolean transportWifi) {
        this.transportWifi = transportWifi;
    }

    public void setCaptivePortal(Boolean captivePortal) {
        this.captivePortal = captivePortal;
    }

    public void setForegroundApps(Boolean foregroundApps) {
        this.foregroundApps = foregroundApps;
    }

    public void setFotaAvailable(Boolean fotaAvailable) {
        this.fotaAvailable = fotaAvailable;
    }

    public void setImsAvailable(Boolean imsAvailable) {
        this.imsAvailable = imsAvailable;
    }

    public void setInternetAvailable(Boolean internetAvailable) {
        this.internetAvailable = internetAvailable;
    }

    public void setMmsAvailable(Boolean mmsAvailable) {
        this.mmsAvailable = mmsAvailable;
    }

    public void setNotCongested(Boolean notCongested) {
        this.notCongested = notCongested;
    }

    public void setTransportBluetooth(Boolean transportBluetooth) {
        this.transportBluetooth = transportBluetooth;
    }

    public void setTransportEthernet(Boolean transportEthernet) {
        this.transportEthernet = transportEthernet;
    }

    public void setTransportVpn(Boolean transportVpn) {
        this.transportVpn = transportVpn;
    }

    public void setValidated(Boolean validated) {
        this.validated = validated;
    }

    public void setTransportLowpan(Boolean transportLowpan) {
        this.transportLowpan = transportLowpan;
    }

    public void setWifiP2pAvailable(Boolean wifiP2pAvailable) {
        this.wifiP2pAvailable = wifiP2pAvailable;
    }

    public void setNotVpn(Boolean notVpn) {
        this.notVpn = notVpn;
    }

    @Nullable
    @Override
    public ContentValues toContentValues(ContentValues contentValues) {
        // Iterates the enum rather than the fields, so the column set is fixed by SaveableField:
        // 29 constants give 29 DbUtils.put calls per invocation.
        for (SaveableField field : SaveableField.values()) {
            String columnName = field.getColumnName();
            // Starts each pass at null, so a constant with no matching case is written as null and
            // never as the value of the previous column.
            Boolean value = null;
            // Each case pairs one constant with its field, and all 29 constants currently have a
            // case. Adding a constant needs a new case here, plus a field and a setter, or its
            // column is always null.
            switch (field) {
                case NC_IS_CAPTIVE_PORTAL:
                    value = captivePortal;
                    break;
                case NC_IS_CBS_AVAILABLE:
                    value = cbsAvailable;
                    break;
                case NC_IS_DUN_AVAILABLE:
                    value = dunAvailable;
                    break;
                case NC_IS_EIMS_AVAILABLE:
                    value = eimsAvailable;
                    break;
                case NC_IS_FOREGROUND_APPS:
                    value = foregroundApps;
                    break;
                case NC_IS_FOTA_AVAILABLE:
                    value = fotaAvailable;
                    break;
                case NC_IS_IA_AVAILABLE:
                    value = iaAvailable;
                    break;
                case NC_IS_IMS_AVAILABLE:
                    value = imsAvailable;
                    break;
                case NC_IS_INTERNET_AVAILABLE:
                    value = internetAvailable;
                    break;
                case NC_IS_MMS_AVAILABLE:
                    value = mmsAvailable;
                    break;
                case NC_IS_NOT_CONGESTED:
                    value = notCongested;
                    break;
                case NC_IS_NOT_METERED:
                    value = notMetered;
                    break;
                case NC_IS_NOT_RESTRICTED:
                    value = notRestricted;
                    break;
                case NC_IS_NOT_ROAMING:
                    value = notRoaming;
                    break;
                case NC_IS_NOT_SUSPENDED:
                    value = notSuspended;
                    break;
                case NC_IS_NOT_VPN:
                    value = notVpn;
                    break;
                case NC_IS_RCS_AVAILABLE:
                    value = rcsAvailable;
                    break;
                case NC_IS_SUPL_AVAILABLE:
                    value = suplAvailable;
                    break;
                case NC_IS_TRUSTED:
                    value = trusted;
                    break;
                case NC_IS_VALIDATED:
                    value = validated;
                    break;
                case NC_IS_WIFI_P2P_AVAILABLE:
                    value = wifiP2pAvailable;
                    break;
                case NC_IS_XCAP_AVAILABLE:
                    value = xcapAvailable;
                    break;
                case NC_IS_TRANSPORT_BLUETOOTH:
                    value = transportBluetooth;
                    break;
                case NC_IS_TRANSPORT_CELLULAR:
                    value = transportCellular;
                    break;
                case NC_IS_TRANSPORT_ETHERNET:
                    value = transportEthernet;
                    break;
                case NC_IS_TRANSPORT_LOWPAN:
                    value = transportLowpan;
                    break;
                case NC_IS_TRANSPORT_VPN:
                    value = transportVpn;
                    break;
                case NC_IS_TRANSPORT_WIFI:
                    value = transportWifi;
                    break;
                case NC_IS_TRANSPORT_WIFI_AWARE:
                    value = transportWifiAware;
                    break;
            }
            // Called for every constant even when value is null; how a null is stored is left to
            // DbUtils.put.
            DbUtils.put(contentValues, columnName, value);
        }
        // Returns the same ContentValues instance the caller passed in, so a caller can go on to
        // add other results' columns to it.
        return contentValues;
    }

    @Nullable
    @Override
    public ScheduleManager.Event getEvent() {
        // Always returns null, so this result never produces a schedule event.
        return null;
    }

    /**
     * Defines the database columns for this result. The constants are declared in a different
     * order from the switch cases, which does no harm because each case is matched by constant and
     * not by position.
     */
    public enum SaveableField implements DbField {
        /**
         * Every constant shares version 3040000 and Boolean.class; getVersion and getType return
         * them through DbField.
         */
        NC_IS_CAPTIVE_PORTAL(3040000, Boolean.class),
        NC_IS_CBS_AVAILABLE(3040000, Boolean.class),
        NC_IS_DUN_AVAILABLE(3040000, Boolean.class),
        NC_IS_EIMS_AVAILABLE(3040000, Boolean.class),
        NC_IS_FOREGROUND_APPS(3040000, Boolean.class),
        NC_IS_FOTA_AVAILABLE(3040000, Boolean.class),
        NC_IS_IA_AVAILABLE(3040000, Boolean.class),
        NC_IS_IMS_AVAILABLE(3040000, Boolean.class),
        NC_IS_INTERNET_AVAILABLE(3040000, Boolean.class),
        NC_IS_MMS_AVAILABLE(3040000, Boolean.class),
        NC_IS_RCS_AVAILABLE(3040000, Boolean.class),
        NC_IS_SUPL_AVAILABLE(3040000, Boolean.class),
        NC_IS_WIFI_P2P_AVAILABLE(3040000, Boolean.class),
        NC_IS_XCAP_AVAILABLE(3040000, Boolean.class),
        NC_IS_NOT_CONGESTED(3040000, Boolean.class),
        NC_IS_NOT_METERED(3040000, Boolean.class),
        NC_IS_NOT_RESTRICTED(3040000, Boolean.class),
        NC_IS_NOT_ROAMING(3040000, Boolean.class),
        NC_IS_NOT_SUSPENDED(3040000, Boolean.class),
        NC_IS_NOT_VPN(3040000, Boolean.class),
        NC_IS_TRUSTED(3040000, Boolean.class),
        NC_IS_VALIDATED(3040000, Boolean.class),
        NC_IS_TRANSPORT_BLUETOOTH(3040000, Boolean.class),
        NC_IS_TRANSPORT_CELLULAR(3040000, Boolean.class),
        NC_IS_TRANSPORT_ETHERNET(3040000, Boolean.class),
        NC_IS_TRANSPORT_LOWPAN(3040000, Boolean.class),
        NC_IS_TRANSPORT_VPN(3040000, Boolean.class),
        NC_IS_TRANSPORT_WIFI(3040000, Boolean.class),
        NC_IS_TRANSPORT_WIFI_AWARE(3040000, Boolean.class);

        public final Class valueType;
        public final int version;

        SaveableField(int version, Class valueType) {
            this.valueType = valueType;
            this.version = version;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public String getColumnName() {
            // Uses the constant's own name as the column name, so NC_IS_NOT_VPN writes to column
            // NC_IS_NOT_VPN. Renaming a constant therefore renames its column.
            return name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }
}
