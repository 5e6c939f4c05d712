/*
 * Captures one snapshot of the phone's cellular state and turns it into a database row. The
 * constructor reads network, call, data and operator state from a TelephonyManager and from system
 * settings, plus the legacy cell location. setCellInfoList then adds a JSON array of all reported
 * cells and copies the registered cell of each technology into flat fields. Both steps write into
 * the same public fields, so values from the cell list can replace values taken from the cell
 * location. fillContentValues walks every SaveableField and asks getFieldValue for its value,
 * where per-technology populated flags turn unread numbers into null rather than zeros.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.DeviceApi;
import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.permissions.PermissionsManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.TelephonyUtilsFactory;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * Holds the measurement as public mutable fields. Run the constructor and then setCellInfoList
 * before fillContentValues; without setCellInfoList every per-cell column is null, CI_POPULATED is
 * false and CELLS_INFO is the empty string.
 */
public class CellInfoMeasurementResult implements Saveable {

    /**
     * One column per constant: getColumnName returns the constant's own name, so renaming a
     * constant renames its column. Each constant carries an int code and the Java type its value
     * is declared to have.
     */
    public enum SaveableField implements DbField {
        CI_POPULATED(3000000, Boolean.class),
        CDMA_LAT(3000000, Integer.class),
        CDMA_LNG(3000000, Integer.class),
        CDMA_NET_ID(3000000, Integer.class),
        CDMA_SYS_ID(3000000, Integer.class),
        CDMA_BSID(3000000, Integer.class),
        CS_CDMA_ASU(3000000, Integer.class),
        CS_CDMA_DBM(3000000, Integer.class),
        CS_CDMA_ECIO(3000000, Integer.class),
        CS_CDMA_LEVEL(3000000, Integer.class),
        CS_EVDO_DBM(3000000, Integer.class),
        CS_EVDO_ECIO(3000000, Integer.class),
        CS_EVDO_LEVEL(3000000, Integer.class),
        CS_EVDO_SNR(3000000, Integer.class),
        GSM_CID(3000000, Integer.class),
        GSM_LAC(3000000, Integer.class),
        GSM_MCC(3000000, Integer.class),
        GSM_MNC(3000000, Integer.class),
        GSM_ARFCN(3016000, Integer.class),
        GSM_BSIC(3016000, Integer.class),
        CS_GSM_ASU(3000000, Integer.class),
        CS_GSM_DBM(3000000, Integer.class),
        CS_GSM_LEVEL(3000000, Integer.class),
        LTE_CI(3000000, Integer.class),
        LTE_MCC(3000000, Integer.class),
        LTE_MNC(3000000, Integer.class),
        LTE_PCI(3000000, Integer.class),
        LTE_TAC(3000000, Integer.class),
        LTE_EARFCN(3016000, Integer.class),
        LTE_CI_CONNECTION_STATUS(3038000, Integer.class),
        CS_LTE_ASU(3000000, Integer.class),
        CS_LTE_DBM(3000000, Integer.class),
        CS_LTE_RSRQ(3038000, Integer.class),
        CS_LTE_RSSNR(3038000, Integer.class),
        CS_LTE_LEVEL(3000000, Integer.class),
        CS_LTE_TIMING_ADVANCE(3000000, Integer.class),
        WCDMA_CID(3000000, Integer.class),
        WCDMA_LAC(3000000, Integer.class),
        WCDMA_MCC(3000000, Integer.class),
        WCDMA_MNC(3000000, Integer.class),
        WCDMA_PSC(3000000, Integer.class),
        WCDMA_UARFCN(3016000, Integer.class),
        CS_WCDMA_ASU(3000000, Integer.class),
        CS_WCDMA_DBM(3000000, Integer.class),
        CS_WCDMA_LEVEL(3000000, Integer.class),
        NETWORK_TYPE_INT(3000000, Integer.class),
        NETWORK_TYPE(3000000, String.class),
        CALL_STATE(3000000, Integer.class),
        DATA_ENABLED(4038, Boolean.class),
        DATA_STATE(3000000, Integer.class),
        DATA_ACTIVITY(3000000, Integer.class),
        IS_NETWORK_ROAMING(3000000, Integer.class),
        NETWORK_ID(3000000, String.class),
        NETWORK_ID_SIM(3000000, String.class),
        NETWORK_NAME(3000000, String.class),
        NETWORK_NAME_SIM(3000000, String.class),
        PREFERRED_NETWORK_MODE(3012000, Integer.class),
        VOICE_NETWORK_TYPE_INT(3014000, Integer.class),
        CELLS_INFO(3039000, String.class),
        SIM_CARRIER_ID(3041000, Integer.class);

        public final int code;
        public final Class type;

        SaveableField(int code, Class type) {
            this.code = code;
            this.type = type;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getColumnName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }
    }

    /**
     * The plain int fields below only mean something when their technology's populated flag is
     * true; getFieldValue returns null for them otherwise, so their default 0 is never written as
     * a measurement.
     */
    public int gsmLevel;
    /**
     * Set by setCellInfoList as soon as the list has any element, registered or not; an empty list
     * leaves it false.
     */
    public boolean hasCells;
    public boolean ltePopulated;
    public int lteCi;
    public int lteMcc;
    public int lteMnc;
    public int ltePci;
    public int lteTac;
    /**
     * Boxed so that "not read" stays null: it is only assigned on API 24 or later, inside the LTE
     * branch.
     */
    public Integer lteEarfcn;
    public Integer lteConnectionStatus;
    public int lteAsu;
    public Integer lteRsrq;
    public Integer lteRssnr;
    public int lteDbm;
    public int lteLevel;
    public int lteTimingAdvance;
    public boolean wcdmaPopulated;
    public int wcdmaCid;
    public int wcdmaLac;
    public int wcdmaMcc;
    public int wcdmaMnc;
    public int wcdmaPsc;
    public Integer wcdmaUarfcn;
    public int wcdmaAsu;
    public int wcdmaDbm;
    public int wcdmaLevel;
    /**
     * Gates the CS_CDMA_* and CS_EVDO_* columns and is set only by the CDMA branch of
     * setCellInfoList, not by the constructor's cell location.
     */
    public boolean cdmaSignalPopulated;
    public int cdmaAsu;
    public int cdmaDbm;
    public int cdmaEcio;
    public int cdmaLevel;
    public int evdoDbm;
    public int evdoEcio;
    public int evdoLevel;
    public int evdoSnr;
    public int gsmMcc;
    public int gsmMnc;
    public Integer gsmArfcn;
    public Integer gsmBsic;
    public boolean gsmPopulated;
    public int gsmAsu;
    public int gsmDbm;

    /**
     * Read only when location access is granted; its concrete type decides whether the cdma or the
     * gsm cell-location fields get filled at the end of the constructor.
     */
    @Nullable
    public CellLocation cellLocation = null;

    @Nullable
    public Integer voiceNetworkType = 0;
    /**
     * Stays -1 below API 28 or when the constructor gets no TelephonyManager.
     */
    public int simCarrierId = -1;
    /**
     * Empty until setCellInfoList replaces it with a JSON array string, which is "[]" for an empty
     * list.
     */
    public String cellsInfo = "";
    /**
     * Kept so setCellInfoList can look up the selected subscription; null when the constructor
     * received null.
     */
    public TelephonyManager telephonyManager;
    public int networkType;
    public int callState;
    public boolean networkRoaming;
    public int dataState;
    public int dataActivity;
    public String networkOperator;
    public String simOperator;
    public String networkOperatorName;
    public String simOperatorName;
    @Nullable
    public Integer preferredNetworkMode;
    /**
     * Null unless the SDK has a context and the platform is API 21 or later.
     */
    public Boolean dataEnabled;

    /**
     * Set only by the constructor when cellLocation is a CdmaCellLocation, and it gates CDMA_LAT
     * through CDMA_BSID. The CDMA branch of setCellInfoList writes the same five values without
     * touching this flag.
     */
    public boolean cdmaPopulated;
    public int cdmaBaseStationId;
    public int cdmaLatitude;
    public int cdmaLongitude;
    public int cdmaNetworkId;
    public int cdmaSystemId;

    /**
     * Set only from a GsmCellLocation and gates GSM_CID and GSM_LAC, while the GSM branch of
     * setCellInfoList also writes gsmCid and gsmLac under gsmPopulated.
     */
    public boolean gsmCellLocationPopulated;
    public int gsmCid;
    public int gsmLac;

    // Saveable.
    @Override
    @NonNull
    public ScheduleManager.Event getScheduleEvent() {
        // Returns the same EMPTY event whatever was measured.
        return ScheduleManager.Event.EMPTY;
    }

    @NonNull
    @Override
    public ContentValues fillContentValues(@NonNull ContentValues contentValues) {
        // Passes every SaveableField's value, null included, to DbUtils.put under the constant's
        // name; the caller's ContentValues is filled in place and returned.
        for (DbField field : SaveableField.values()) {
            DbUtils.put(contentValues, field.getColumnName(), getFieldValue(field));
        }
        return contentValues;
    }

    /**
     * Maps a column to its current value. The cast means a DbField that is not a SaveableField
     * throws ClassCastException. Flag-gated primitives come back boxed or as null, while the
     * nullable Integer fields (frequency numbers, BSIC, RSRQ, RSSNR, connection status) are
     * returned as they are and are null when the platform did not supply them.
     */
    @Nullable
    public Object getFieldValue(DbField field) {
        switch ((SaveableField) field) {
            case CI_POPULATED:
                return hasCells;

            case CDMA_LAT:
                // Gated by cdmaPopulated from the constructor; if setCellInfoList later saw a
                // registered CDMA cell, the value returned is that cell's identity rather than the
                // legacy location's.
                return this.cdmaPopulated
                        ?
                        Integer.valueOf(this.cdmaLatitude)
                        :
                        null;
            case CDMA_LNG:
                return this.cdmaPopulated
                        ?
                        Integer.valueOf(this.cdmaLongitude)
                        :
                        null;
            case CDMA_NET_ID:
                return this.cdmaPopulated
                        ?
                        Integer.valueOf(this.cdmaNetworkId)
                        :
                        null;
            case CDMA_SYS_ID:
                return this.cdmaPopulated
                        ?
                        Integer.valueOf(this.cdmaSystemId)
                        :
                        null;
            case CDMA_BSID:
                return this.cdmaPopulated
                        ?
                        Integer.valueOf(this.cdmaBaseStationId)
                        :
                        null;

            case CS_CDMA_ASU:
                // Signal columns depend on cdmaSignalPopulated, so they are null unless
                // setCellInfoList found a registered CDMA cell.
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.cdmaAsu)
                        :
                        null;
            case CS_CDMA_DBM:
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.cdmaDbm)
                        :
                        null;
            case CS_CDMA_ECIO:
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.cdmaEcio)
                        :
                        null;
            case CS_CDMA_LEVEL:
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.cdmaLevel)
                        :
                        null;
            case CS_EVDO_DBM:
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.evdoDbm)
                        :
                        null;
            case CS_EVDO_ECIO:
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.evdoEcio)
                        :
                        null;
            case CS_EVDO_LEVEL:
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.evdoLevel)
                        :
                        null;
            case CS_EVDO_SNR:
                return this.cdmaSignalPopulated
                        ?
                        Integer.valueOf(this.evdoSnr)
                        :
                        null;

            // GSM_CID and GSM_LAC use gsmCellLocationPopulated, but gsmCid and gsmLac are also
            // written by setCellInfoList, so with both sources present the cell-list value is the
            // one reported.
            case GSM_CID:
                return this.gsmCellLocationPopulated
                        ?
                        Integer.valueOf(this.gsmCid)
                        :
                        null;
            case GSM_LAC:
                return this.gsmCellLocationPopulated
                        ?
                        Integer.valueOf(this.gsmLac)
                        :
                        null;

            // MCC, MNC and signal columns depend on gsmPopulated, which only setCellInfoList sets.
            case GSM_MCC:
                return this.gsmPopulated ? Integer.valueOf(this.gsmMcc)
                        :
                        null;
            case GSM_MNC:
                return this.gsmPopulated ? Integer.valueOf(this.gsmMnc)
                        :
                        null;
            // Null below API 24 or when no matching registered GSM cell was found, since both are
            // assigned only inside that branch.
            case GSM_ARFCN:
                return this.gsmArfcn;
            case GSM_BSIC:
                return this.gsmBsic;
            case CS_GSM_ASU:
                return this.gsmPopulated ? Integer.valueOf(this.gsmAsu)
                        :
                        null;
            case CS_GSM_DBM:
                return this.gsmPopulated ? Integer.valueOf(this.gsmDbm)
                        :
                        null;
            case CS_GSM_LEVEL:
                return this.gsmPopulated ? Integer.valueOf(this.gsmLevel)
                        :
                        null;

            // All flag-gated LTE columns are null unless a registered LTE cell on the
            // subscription's network was seen.
            case LTE_CI:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteCi)
                        :
                        null;
            case LTE_MCC:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteMcc)
                        :
                        null;
            case LTE_MNC:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteMnc)
                        :
                        null;
            case LTE_PCI:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.ltePci)
                        :
                        null;
            case LTE_TAC:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteTac)
                        :
                        null;
            // Null below API 24 or without a matching registered LTE cell.
            case LTE_EARFCN:
                return this.lteEarfcn;
            // Null below API 28 or without a matching registered LTE cell.
            case LTE_CI_CONNECTION_STATUS:
                return this.lteConnectionStatus;
            case CS_LTE_ASU:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteAsu)
                        :
                        null;
            case CS_LTE_DBM:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteDbm)
                        :
                        null;
            // RSRQ and RSSNR are null below API 26 or without a matching registered LTE cell.
            case CS_LTE_RSRQ:
                return this.lteRsrq;
            case CS_LTE_RSSNR:
                return this.lteRssnr;
            case CS_LTE_LEVEL:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteLevel)
                        :
                        null;
            case CS_LTE_TIMING_ADVANCE:
                return this.ltePopulated
                        ?
                        Integer.valueOf(this.lteTimingAdvance)
                        :
                        null;

            // Null unless a registered WCDMA cell on the subscription's network was seen, which
            // also needs API 18 or later.
            case WCDMA_CID:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaCid)
                        :
                        null;
            case WCDMA_LAC:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaLac)
                        :
                        null;
            case WCDMA_MCC:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaMcc)
                        :
                        null;
            case WCDMA_MNC:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaMnc)
                        :
                        null;
            case WCDMA_PSC:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaPsc)
                        :
                        null;
            // Null below API 24 or without a matching registered WCDMA cell.
            case WCDMA_UARFCN:
                return this.wcdmaUarfcn;
            case CS_WCDMA_ASU:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaAsu)
                        :
                        null;
            case CS_WCDMA_DBM:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaDbm)
                        :
                        null;
            case CS_WCDMA_LEVEL:
                return this.wcdmaPopulated
                        ?
                        Integer.valueOf(this.wcdmaLevel)
                        :
                        null;

            // Raw int from getNetworkType, 0 when the read failed or there was no
            // TelephonyManager.
            case NETWORK_TYPE_INT:
                return this.networkType;
            // Text form of the same value; a code with no case here, such as 20, comes back as the
            // string "20", so the column never holds null.
            case NETWORK_TYPE:
                String s;
                // Labels follow the TelephonyManager NETWORK_TYPE_* codes 0 to 18.
                switch (this.networkType) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        s = "unknown";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        s = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        s = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        s = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        s = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        s = "EVDO 0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        s = "EVDO A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        s = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        s = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        s = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        s = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        s = "iDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        s = "EVDO B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        s = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        s = "eHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        s = "HSPAP";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GSM:
                        s = "GSM";
                        break;
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        s = "TD SCDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                        s = "IWLAN";
                        break;
                    default:
                        s = String.valueOf(this.networkType);
                        break;
                }
                return s;

            case CALL_STATE:
                return this.callState;
            case DATA_ENABLED:
                return this.dataEnabled;
            case DATA_STATE:
                return this.dataState;
            case DATA_ACTIVITY:
                return this.dataActivity;
            case IS_NETWORK_ROAMING:
                return this.networkRoaming;
            case NETWORK_ID:
                return this.networkOperator;
            case NETWORK_ID_SIM:
                return this.simOperator;
            case NETWORK_NAME:
                return this.networkOperatorName;
            case NETWORK_NAME_SIM:
                return this.simOperatorName;
            case PREFERRED_NETWORK_MODE:
                return this.preferredNetworkMode;
            case VOICE_NETWORK_TYPE_INT:
                return this.voiceNetworkType;
            case CELLS_INFO:
                return this.cellsInfo;
            case SIM_CARRIER_ID:
                return this.simCarrierId;
            // Reached only by a constant with no case above, so a new SaveableField needs its own
            // case or its column is always null.
            default:

                return null;
        }
    }

    /**
     * Reads in a fixed order: telephony state, then settings, then the fields derived from
     * cellLocation, which need cellLocation already read. A null TelephonyManager skips every
     * telephony read and leaves defaults (0, false, null, and -1 for the carrier id); without the
     * SDK's static context the settings-based fields stay null.
     */
    @SuppressLint("MissingPermission")
    public CellInfoMeasurementResult(TelephonyManager telephonyManager) {
        PermissionsManager permissionsManager = PermissionsManager.SingletonHolder.instance;
        if (telephonyManager != null) {
            this.telephonyManager = telephonyManager;
            // Even when the check passes, a SecurityException from the call leaves cellLocation
            // null, and neither cell-location flag is then set.
            if (permissionsManager.canAccessLocation()) {
                try {
                    this.cellLocation = telephonyManager.getCellLocation();
                } catch (SecurityException ignored) {
                    //Ignore.
                }
            }
            // On recent platforms these getters need the phone-state permission; without it the
            // SecurityException is swallowed and the field keeps its default.
            try {
                this.networkType = telephonyManager.getNetworkType();
            } catch (SecurityException ignored) {
                //Ignore.
            }
            // Guarded by the permission check and the API level rather than a catch; if either
            // fails, voiceNetworkType keeps its initial 0.
            if (permissionsManager.hasPhoneStatePermission()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.voiceNetworkType = this.telephonyManager.getVoiceNetworkType();
                }
            }
            try {
                this.callState = telephonyManager.getCallState();
            } catch (SecurityException ignored) {
                //Ignore.
            }
            // These reads are not wrapped in a catch, unlike the ones above.
            this.networkRoaming = telephonyManager.isNetworkRoaming();
            this.dataState = telephonyManager.getDataState();
            this.dataActivity = telephonyManager.getDataActivity();
            this.networkOperator = telephonyManager.getNetworkOperator();
            this.simOperator = telephonyManager.getSimOperator();
            this.networkOperatorName = telephonyManager.getNetworkOperatorName();
            this.simOperatorName = telephonyManager.getSimOperatorName();
            // getSimCarrierId exists from API 28; below it the field stays -1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                this.simCarrierId = telephonyManager.getSimCarrierId();
            }
        }
        if (RaltaTiaNdcSdk.context != null) {
            try {
                // From API 17 the preference is read from Settings.Global, before that from
                // Settings.Secure; getInt without a default throws SettingNotFoundException when
                // the key is absent, which is mapped to null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    this.preferredNetworkMode =
                            Integer.valueOf(Settings.Global.getInt(RaltaTiaNdcSdk.context.getContentResolver(), "preferred_network_mode"));
                } else {
                    this.preferredNetworkMode =
                            Integer.valueOf(Settings.Secure.getInt(RaltaTiaNdcSdk.context.getContentResolver(), "preferred_network_mode"));
                }
            } catch (Settings.SettingNotFoundException ignored) {
                this.preferredNetworkMode = null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getInt with default 0 makes a missing setting false, and only the exact value 1
                // gives true, so a stored 2 also reads as false.
                this.dataEnabled = Boolean.valueOf(Settings.Global.getInt(RaltaTiaNdcSdk.context.getContentResolver(), "mobile_data", 0) == 1);
            }
        }
        // instanceof is false for null, so a missing location leaves both cell-location flags
        // false and their columns null.
        if (this.cellLocation instanceof CdmaCellLocation) {
            this.cdmaPopulated = true;
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) this.cellLocation;
            this.cdmaBaseStationId = cdmaCellLocation.getBaseStationId();
            this.cdmaLatitude = cdmaCellLocation.getBaseStationLatitude();
            this.cdmaLongitude = cdmaCellLocation.getBaseStationLongitude();
            this.cdmaNetworkId = cdmaCellLocation.getNetworkId();
            this.cdmaSystemId = cdmaCellLocation.getSystemId();
        } else if (this.cellLocation instanceof GsmCellLocation) {
            this.gsmCellLocationPopulated = true;
            GsmCellLocation gsmCellLocation = (GsmCellLocation) this.cellLocation;
            this.gsmCid = gsmCellLocation.getCid();
            this.gsmLac = gsmCellLocation.getLac();
        }
    }

    /**
     * @return {@code true} if and only if the subscription's MCC and MNC are both known (not <pre>-1</pre>)
     * and at least one of them differs from the cell's MCC or MNC.
     */
    public final boolean isDifferentNetwork(int simMcc, int simMnc, int cellMcc, int cellMnc) {
        // Example: SIM 310/260 with a cell at 310/410 gives true and the cell is skipped; with SIM
        // -1/-1 it gives false for every cell, so nothing is filtered when the subscription is
        // unknown.
        return simMcc != -1 && simMnc != -1 && (simMcc != cellMcc || simMnc != cellMnc);
    }

    /**
     * Makes two passes over the same list: the first serialises each recognised cell into
     * cellsInfo, the second copies the registered cell of each technology into the flat fields,
     * filtered against the selected subscription's MCC and MNC. Flags are never reset, so a second
     * call keeps values from the first where the new list has no matching cell.
     */
    @TargetApi(17)
    public void setCellInfoList(@NonNull List<CellInfo> list) {

        DeviceApi instance = DeviceApi.getInstance();
        JSONArray jSONArray = new JSONArray();

        // An empty list skips the loop and cellsInfo becomes "[]".
        if (list != null && !list.isEmpty()) {

            jSONArray = new JSONArray();

            Iterator<CellInfo> iterator = list.iterator();
            while (iterator.hasNext()) {

                CellInfoJson cellInfoJson;

                CellInfo cellInfo = iterator.next();
                // The version checks use DeviceApi's SDK level, not Build, and guard the types
                // that need newer APIs; a cell of any other type, or a newer type on an older
                // platform, gets null and is left out of the array.
                if (instance.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
                    cellInfoJson = new CellInfoWcdmaJson((CellInfoWcdma) cellInfo, instance);
                } else if (instance.getSdkVersion() >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoNr) {
                    cellInfoJson = new CellInfoNrJson((CellInfoNr) cellInfo, instance);
                } else if (instance.getSdkVersion() >= Build.VERSION_CODES.Q && cellInfo instanceof CellInfoTdscdma) {
                    cellInfoJson = new CellInfoTdscdmaJson((CellInfoTdscdma) cellInfo, instance);
                } else if (cellInfo instanceof CellInfoCdma) {
                    cellInfoJson = new CellInfoCdmaJson((CellInfoCdma) cellInfo, instance);
                } else if (cellInfo instanceof CellInfoGsm) {
                    cellInfoJson = new CellInfoGsmJson((CellInfoGsm) cellInfo, instance);
                } else if (cellInfo instanceof CellInfoLte) {
                    cellInfoJson = new CellInfoLteJson((CellInfoLte) cellInfo, instance);
                } else {
                    cellInfoJson = null;
                }
                if (cellInfoJson != null) {
                    jSONArray.put(cellInfoJson.toJson());
                }
            }
        }
        // Example: a list of one LTE and one unregistered GSM cell gives an array of two objects,
        // since registration does not matter in this pass.
        this.cellsInfo = jSONArray.toString();

        int selectedSubscriptionMcc = -1;
        int selectedSubscriptionMnc = -1;
        // Below API 24 both values stay -1, which makes isDifferentNetwork false for every cell
        // and disables the filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SubscriptionInfo selectedSubscriptionInfo = TelephonyUtilsFactory.InstanceHolder.instance.getSelectedSubscriptionInfo(RaltaTiaNdcSdk.context, this.telephonyManager);
            if (selectedSubscriptionInfo != null) {
                selectedSubscriptionMcc = selectedSubscriptionInfo.getMcc();
                selectedSubscriptionMnc = selectedSubscriptionInfo.getMnc();
            }
        }

        // Copy the registered cell of each technology into its fields, skipping cells
        // of a network other than the selected subscription's.
        for (CellInfo cellInfo : list) {
            // Set for each element before any type or registration check, so a list holding only
            // neighbour cells still reports CI_POPULATED as true.
            this.hasCells = true;
            // Unregistered cells of any technology are ignored in this pass.
            if (cellInfo instanceof CellInfoLte) {
                if (cellInfo.isRegistered()) {
                    CellIdentityLte identity = ((CellInfoLte) cellInfo).getCellIdentity();
                    if (isDifferentNetwork(selectedSubscriptionMcc, selectedSubscriptionMnc, identity.getMcc(), identity.getMnc())) {
                        continue;
                    }
                    // Before API 24 only the first registered LTE cell is kept.
                    if (!this.ltePopulated || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From API 24 each matching registered LTE cell overwrites the previous
                        // one, so the last in list order wins.
                        this.ltePopulated = true;
                        this.lteCi = identity.getCi();
                        this.ltePci = identity.getPci();
                        this.lteTac = identity.getTac();
                        this.lteMnc = identity.getMnc();
                        this.lteMcc = identity.getMcc();

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            this.lteEarfcn = identity.getEarfcn();
                        }

                        // Signal values are taken from the same cell as the identity, so identity
                        // and strength columns always describe one cell.
                        CellSignalStrengthLte cellSignalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
                        this.lteAsu = cellSignalStrengthLte.getAsuLevel();
                        this.lteDbm = cellSignalStrengthLte.getDbm();
                        this.lteLevel = cellSignalStrengthLte.getLevel();
                        this.lteTimingAdvance = cellSignalStrengthLte.getTimingAdvance();
                        // RSRQ and RSSNR are read only from API 26; below that they stay null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            this.lteRsrq = cellSignalStrengthLte.getRsrq();
                            this.lteRssnr = cellSignalStrengthLte.getRssnr();
                        }
                        // Connection status is read only from API 28.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            this.lteConnectionStatus = cellInfo.getCellConnectionStatus();
                        }
                    }
                }
            } else if (cellInfo instanceof CellInfoCdma) {
                // CDMA cells are not filtered by subscription, since this branch never calls
                // isDifferentNetwork. It writes the same base-station fields as the constructor's
                // CdmaCellLocation but sets only cdmaSignalPopulated.
                if (cellInfo.isRegistered()) {
                    // Before API 24 only the first registered CDMA cell is kept.
                    if (!this.cdmaSignalPopulated || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        this.cdmaSignalPopulated = true;
                        CellIdentityCdma cellIdentityCdma = ((CellInfoCdma) cellInfo).getCellIdentity();
                        this.cdmaBaseStationId = cellIdentityCdma.getBasestationId();
                        this.cdmaSystemId = cellIdentityCdma.getSystemId();
                        this.cdmaNetworkId = cellIdentityCdma.getNetworkId();
                        this.cdmaLatitude = cellIdentityCdma.getLatitude();
                        this.cdmaLongitude = cellIdentityCdma.getLongitude();

                        CellSignalStrengthCdma cellSignalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                        this.cdmaAsu = cellSignalStrengthCdma.getAsuLevel();
                        this.cdmaDbm = cellSignalStrengthCdma.getCdmaDbm();
                        this.cdmaEcio = cellSignalStrengthCdma.getCdmaEcio();
                        this.cdmaLevel = cellSignalStrengthCdma.getCdmaLevel();
                        this.evdoDbm = cellSignalStrengthCdma.getEvdoDbm();
                        this.evdoEcio = cellSignalStrengthCdma.getEvdoEcio();
                        this.evdoLevel = cellSignalStrengthCdma.getEvdoLevel();
                        this.evdoSnr = cellSignalStrengthCdma.getEvdoSnr();
                    }
                }
            } else if (cellInfo instanceof CellInfoGsm) {
                if (cellInfo.isRegistered()) {
                    // Filtered by the subscription's MCC and MNC in the same way as LTE.
                    CellIdentityGsm identity = ((CellInfoGsm) cellInfo).getCellIdentity();
                    if (isDifferentNetwork(selectedSubscriptionMcc, selectedSubscriptionMnc, identity.getMcc(), identity.getMnc())) {
                        continue;
                    }
                    if (!this.gsmPopulated || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Before API 24 only the first registered GSM cell on the subscription's
                        // network is kept; from API 24 the last one wins. gsmCid and gsmLac are
                        // shared with the constructor's GsmCellLocation values.
                        this.gsmPopulated = true;
                        this.gsmCid = identity.getCid();
                        this.gsmLac = identity.getLac();
                        this.gsmMcc = identity.getMcc();
                        this.gsmMnc = identity.getMnc();
                        // ARFCN and BSIC are read only from API 24; below that they stay null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            this.gsmArfcn = identity.getArfcn();
                            this.gsmBsic = identity.getBsic();
                        }

                        CellSignalStrengthGsm cellSignalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                        this.gsmAsu = cellSignalStrengthGsm.getAsuLevel();
                        this.gsmDbm = cellSignalStrengthGsm.getDbm();
                        this.gsmLevel = cellSignalStrengthGsm.getLevel();
                    }
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfo instanceof CellInfoWcdma) {
                // This branch is reached only when SDK_INT is above JELLY_BEAN_MR1, that is API 18
                // or later; on older platforms WCDMA cells match no branch and are ignored.
                if (cellInfo.isRegistered()) {
                    CellIdentityWcdma identity = ((CellInfoWcdma) cellInfo).getCellIdentity();
                    if (isDifferentNetwork(selectedSubscriptionMcc, selectedSubscriptionMnc, identity.getMcc(), identity.getMnc())) {
                        continue;
                    }
                    if (!this.wcdmaPopulated || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Same rule as LTE and GSM: before API 24 the first matching registered
                        // WCDMA cell is kept, from API 24 the last.
                        this.wcdmaPopulated = true;
                        this.wcdmaCid = identity.getCid();
                        this.wcdmaLac = identity.getLac();
                        this.wcdmaMcc = identity.getMcc();
                        this.wcdmaMnc = identity.getMnc();
                        this.wcdmaPsc = identity.getPsc();
                        // UARFCN is read only from API 24 and otherwise stays null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            this.wcdmaUarfcn = identity.getUarfcn();
                        }

                        CellSignalStrengthWcdma cellSignalStrengthWcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                        this.wcdmaAsu = cellSignalStrengthWcdma.getAsuLevel();
                        this.wcdmaDbm = cellSignalStrengthWcdma.getDbm();
                        this.wcdmaLevel = cellSignalStrengthWcdma.getLevel();
                    }
                }
            }
        }
    }
}
