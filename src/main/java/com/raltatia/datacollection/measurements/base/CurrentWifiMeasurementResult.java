/*
 * Captures one moment of the Wi-Fi connection and turns it into database columns. The constructor
 * snapshots connection and DHCP info from the given manager, and toContentValues asks
 * getFieldValue for the value of each SaveableField. Fields that come from a scan first call
 * findMatchingScan, which finds the scan entry whose BSSID matches the connection and caches it in
 * matchedScan, with scanDone stopping repeat lookups. When no connection info was captured, every
 * field is null.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class CurrentWifiMeasurementResult implements Saveable {
    /**
     * Stays null when no scan list could be read or no entry matches the connected BSSID; set only
     * by findMatchingScan.
     */
    public ScanResult matchedScan;
    /**
     * Becomes true once a scan list was read, whether or not it matched, so later scan fields
     * reuse that outcome. It stays false when no list was obtained, so each later scan field tries
     * again.
     */
    public boolean scanDone = false;
    public final WifiManager wifiManager;
    public final WifiInfo connectionInfo;
    public final DhcpInfo dhcpInfo;

    public CurrentWifiMeasurementResult(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
        // Connection and DHCP info are captured here, so every field read later describes the same
        // moment, even if the network changes before saving. Without a manager both stay null.
        connectionInfo = this.wifiManager != null ? this.wifiManager.getConnectionInfo() : null;
        dhcpInfo = this.wifiManager != null ? this.wifiManager.getDhcpInfo() : null;
    }

    /**
     * Each constant's name() is its column name, so renaming a constant renames its column.
     * valueType is the declared column type. Every constant uses code 3000000 except WF_SCAN_AGE,
     * which uses 3020000.
     */
    public enum SaveableField implements DbField {
        WF_BSSID(3000000, String.class),
        WF_FREQ(3000000, Integer.class),
        WF_SSID(3000000, String.class),
        WF_HIDDEN_SSID(3000000, Boolean.class),
        WF_LINK_SPD(3000000, Integer.class),
        WF_RSSI(3000000, Integer.class),
        WF_MAC_ADDRESS(3000000, String.class),
        WF_IP(3000000, Integer.class),
        WF_SUPPLICANT_STATE(3000000, String.class),
        DHCP_DNS1(3000000, Integer.class),
        DHCP_DNS2(3000000, Integer.class),
        DHCP_GATEWAY(3000000, Integer.class),
        DHCP_IP(3000000, Integer.class),
        DHCP_LEASE_DUR(3000000, Integer.class),
        DHCP_NETMASK(3000000, Integer.class),
        DHCP_SERVER_ADDR(3000000, Integer.class),
        WF_CAPABILITIES(3000000, String.class),
        WF_CENTER_FQ_0(3000000, Integer.class),
        WF_CENTER_FQ_1(3000000, Integer.class),
        WF_CHANNEL_WD(3000000, Integer.class),
        WF_FQ(3000000, Integer.class),
        WF_80211MC(3000000, Boolean.class),
        WF_PASSPOINT(3000000, Boolean.class),
        WF_LEVEL(3000000, Integer.class),
        WF_OPERATOR_NAME(3000000, String.class),
        WF_VENUE_NAME(3000000, String.class),
        WF_SCAN_AGE(3020000, Long.class);

        public final int typeCode;
        public final Class valueType;

        SaveableField(int typeCode, Class valueType) {
            this.typeCode = typeCode;
            this.valueType = valueType;
        }

        @Override
        public Class getType() {
            return this.valueType;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public int getCode() {
            return this.typeCode;
        }
    }

    @Override
    @NonNull
    public ScheduleManager.Event getScheduleEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    @Override
    @NonNull
    public ContentValues toContentValues(@NonNull ContentValues contentValues) {
        // values() runs in declaration order, so all 27 constants are passed to DbUtils.put on
        // every save, including those whose value is null.
        for (SaveableField saveableField : SaveableField.values()) {
            DbUtils.put(contentValues, saveableField.getName(), getFieldValue(saveableField));
        }
        return contentValues;
    }

    @TargetApi(23)
    @Nullable
    public Object getFieldValue(DbField dbField) {
        // A null here also makes the DHCP fields null, even if dhcpInfo was captured. It also
        // protects findMatchingScan, since non-null connection info means wifiManager was non-null
        // too.
        if (this.connectionInfo == null) {
            return null;
        }
        // The cast requires a SaveableField; any other DbField implementation throws
        // ClassCastException here.
        switch ((SaveableField) dbField) {
            case WF_SSID:
                String ssid = this.connectionInfo.getSSID();
                String quote = "\"";
                // Strip the surrounding quotes the system adds to the SSID
                if (ssid != null && ssid.length() != 0 && ssid.substring(0, 1).equals(quote) && ssid.substring(ssid.length() - 1, ssid.length()).equals(quote)) {
                    // For an SSID read as "Lab" with its quotes, length 5, substring(1, 4) gives
                    // Lab. An SSID not wrapped in quotes at both ends is returned unchanged.
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
                return ssid;
            case WF_FREQ:
                // getFrequency exists from API 21, so older devices store null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return Integer.valueOf(this.connectionInfo.getFrequency());
                }
                return null;
            case WF_BSSID:
                return this.connectionInfo.getBSSID();
            case WF_HIDDEN_SSID:
                return Boolean.valueOf(this.connectionInfo.getHiddenSSID());
            case WF_LINK_SPD:
                return Integer.valueOf(this.connectionInfo.getLinkSpeed());
            case WF_RSSI:
                return Integer.valueOf(this.connectionInfo.getRssi());
            case WF_MAC_ADDRESS:
                return this.connectionInfo.getMacAddress();
            case WF_IP:
                return Integer.valueOf(this.connectionInfo.getIpAddress());
            case WF_SUPPLICANT_STATE:
                return this.connectionInfo.getSupplicantState();
            case DHCP_DNS1:
                // Each DHCP field checks dhcpInfo on its own, because connection info can be
                // present while DHCP info is null.
                if (this.dhcpInfo != null) {
                    return Integer.valueOf(this.dhcpInfo.dns1);
                }
                return null;
            case DHCP_DNS2:
                if (this.dhcpInfo != null) {
                    return Integer.valueOf(this.dhcpInfo.dns2);
                }
                return null;
            case DHCP_GATEWAY:
                if (this.dhcpInfo != null) {
                    return Integer.valueOf(this.dhcpInfo.gateway);
                }
                return null;
            case DHCP_IP:
                if (this.dhcpInfo != null) {
                    return Integer.valueOf(this.dhcpInfo.ipAddress);
                }
                return null;
            case DHCP_LEASE_DUR:
                if (this.dhcpInfo != null) {
                    return Integer.valueOf(this.dhcpInfo.leaseDuration);
                }
                return null;
            case DHCP_NETMASK:
                if (this.dhcpInfo != null) {
                    return Integer.valueOf(this.dhcpInfo.netmask);
                }
                return null;
            case DHCP_SERVER_ADDR:
                if (this.dhcpInfo != null) {
                    return Integer.valueOf(this.dhcpInfo.serverAddress);
                }
                return null;
            case WF_CAPABILITIES:
                // Capabilities and frequency need only a matching scan. The later scan fields also
                // need an API level above LOLLIPOP_MR1.
                findMatchingScan();
                if (this.matchedScan != null) {
                    return this.matchedScan.capabilities;
                }
                return null;
            case WF_FQ:
                findMatchingScan();
                if (this.matchedScan != null) {
                    return Integer.valueOf(this.matchedScan.frequency);
                }
                return null;
            case WF_LEVEL:
                // Reads the connection's RSSI, the same source as WF_RSSI, and not the matched
                // scan's level.
                return Integer.valueOf(this.connectionInfo.getRssi());
            case WF_CENTER_FQ_0:
                findMatchingScan();
                // Above LOLLIPOP_MR1 means API 23 or newer, in line with @TargetApi(23).
                // findMatchingScan runs before this check, so the scan lookup happens even on
                // older devices, and the field is still null there.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (this.matchedScan != null) {
                        return Integer.valueOf(this.matchedScan.centerFreq0);
                    }
                }
                return null;
            case WF_CENTER_FQ_1:
                findMatchingScan();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (this.matchedScan != null) {
                        return Integer.valueOf(this.matchedScan.centerFreq1);
                    }
                }
                return null;
            case WF_80211MC:
                findMatchingScan();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (this.matchedScan != null) {
                        return Boolean.valueOf(this.matchedScan.is80211mcResponder());
                    }
                }
                return null;
            case WF_PASSPOINT:
                findMatchingScan();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (this.matchedScan != null) {
                        return Boolean.valueOf(this.matchedScan.isPasspointNetwork());
                    }
                }
                return null;
            case WF_OPERATOR_NAME:
                findMatchingScan();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (this.matchedScan != null) {
                        return this.matchedScan.operatorFriendlyName;
                    }
                }
                return null;
            case WF_VENUE_NAME:
                findMatchingScan();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    if (this.matchedScan != null) {
                        return this.matchedScan.venueName;
                    }
                }
                return null;
            // Reached by WF_SCAN_AGE, the one constant without its own case, so that column is
            // always given null.
            default:
                return null;
        }
    }

    /**
     * Runs its lookup at most once per result after a list has been read. It relies on
     * getFieldValue having already checked that connectionInfo is non-null, which also means
     * wifiManager is non-null.
     */
    public final void findMatchingScan() {
        if (this.scanDone) {
            return;
        }
        List<ScanResult> list = null;
        // Scan results are requested only when PermissionsManager reports location permission. A
        // SecurityException is swallowed and leaves list null, as if permission were missing.
        if (PermissionsManager.SingletonHolder.instance.hasLocationPermission()) {
            try {
                list = this.wifiManager.getScanResults();
            } catch (SecurityException unused) {
            }
        }
        // Returning without setting scanDone lets the next scan field retry, for example after
        // permission is granted between calls.
        if (list == null) {
            return;
        }
        for (ScanResult scanResult : list) {
            // BSSIDs are compared exactly as strings, and the first matching entry wins. For
            // example, if the connection reports aa:bb:cc:dd:ee:ff and the list holds two entries
            // with that BSSID, the earlier one is kept.
            if (scanResult.BSSID.equals(this.connectionInfo.getBSSID())) {
                this.matchedScan = scanResult;
                this.scanDone = true;
                return;
            }
        }
        // When no entry matches, matchedScan stays null and no further lookups are made, so every
        // remaining scan field is null.
        this.scanDone = true;
    }
}
