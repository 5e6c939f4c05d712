/*
 * Captures one Android CellInfo reading into flat per-technology fields and turns them into
 * database column values. The constructor stamps the time and label, then loadCellInfo copies
 * identity and signal numbers for whichever of LTE, CDMA, GSM or WCDMA the cell is, and sets that
 * technology's flag. getFieldValue maps each SaveableField constant to one value, returning null
 * for technologies whose flag is unset. writeToContentValues walks every constant in declaration
 * order to fill a ContentValues row beside the label. The flags are the shared state linking
 * loading to output, so loadCellInfo must run before any value is read.
 */
package com.raltatia.datacollection.measurements.base;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.NetworkTypeUtils;

/**
 * All data sits in public mutable fields, so callers can overwrite them directly, and
 * getFieldValue reads whatever they hold at the moment it is called.
 */
public class SingleCellScanMeasurementResult implements Saveable {
    //Actual result data

    public int lteCi;
    public int ltePci;
    public int lteAsuLevel;
    public int lteDbm;
    public int lteLevel;
    public int lteTac;
    public int lteMcc;
    public int lteMnc;
    public int lteTimingAdvance;
    /**
     * Stays null unless an LTE cell was loaded on Android N or later, because only then is the
     * EARFCN read.
     */
    @Nullable
    public Integer lteEarfcn;

    public int wcdmaCid;
    public int wcdmaLac;
    public int wcdmaDbm;
    public int wcdmaAsuLevel;
    public int wcdmaLevel;
    public int wcdmaMcc;
    public int wcdmaMnc;
    public int wcdmaPsc;
    /**
     * Stays null unless a WCDMA cell was loaded on Android N or later, because only then is the
     * UARFCN read.
     */
    @Nullable
    public Integer wcdmaUarfcn;



    public int gsmCid;
    public int gsmLac;
    public int gsmAsuLevel;
    public int gsmDbm;
    public int gsmLevel;
    public int gsmMcc;
    public int gsmMnc;
    /**
     * This and gsmBsic stay null unless a GSM cell was loaded on Android N or later, because only
     * then are they read.
     */
    @Nullable
    public Integer gsmArfcn;
    @Nullable
    public Integer gsmBsic;

    public int cdmaAsuLevel;
    public int cdmaDbm;
    public int cdmaEcio;
    public int cdmaLevel;
    public int evdoDbm;
    public int evdoEcio;
    public int evdoLevel;
    public int evdoSnr;
    public int cdmaNetworkId;
    public int cdmaSystemId;
    public int cdmaBasestationId;
    /**
     * Both coordinates are filled from int getters and widened to double without scaling.
     */
    public double cdmaLng;
    public double cdmaLat;

    /**
     * Set once in the constructor, so every value written for this result carries the same
     * timestamp.
     */
    public final long time;
    public final String name;
    public final String key;

    /**
     * Copied from the most recent CellInfo passed to loadCellInfo, even when that call loads
     * nothing else, and stored as is under CN_REGISTERED.
     */
    public boolean registered;

    /**
     * Each flag turns true the first time a cell of that technology is loaded and is never reset.
     * It both blocks a second load of the same technology and decides whether getFieldValue
     * returns that technology's values or null. Several flags can be true at once.
     */
    public boolean lteRegistered;
    public boolean gsmRegistered;
    public boolean wcdmaRegistered;
    public boolean cdmaRegistered;


    /**
     * Holds the source given to the constructor; later loadCellInfo calls do not replace it.
     */
    public CellInfo cellInfo;

    /**
     * cellInfo must not be null, since loadCellInfo reads it at once. The key is stored after
     * loading because only getFieldValue reads it. Time is the clock time the result is made.
     */
    public SingleCellScanMeasurementResult(@NonNull MeasurementInstruction request, CellInfo cellInfo, final String key) {
        this.cellInfo = cellInfo;
        // TIME stores the time of the scan in milliseconds.
        time = System.currentTimeMillis();
        // The request label becomes the name that writeToContentValues writes.
        name = request.getLabel();
        loadCellInfo(this.cellInfo);
        this.key = key;
    }


    /**
     * Adds to the caller's ContentValues and returns that same object, so entries already in it
     * stay. The label goes under the literal key name, which is not a SaveableField constant. Each
     * constant is then read through getFieldValue and passed to DbUtils.put under its name(), for
     * example CN_LTE_DBM, with null values passed along too.
     */
    @Override
    @NonNull
    public ContentValues writeToContentValues(@NonNull final ContentValues contentValues) {

        contentValues.put("name",name);

        for (final DbField saveableField : SaveableField.values()) {
            DbUtils.put(contentValues, saveableField.getName(), getFieldValue(saveableField));
        }

        return contentValues;
    }

    /**
     * The argument is cast to SaveableField, so a DbField from another enum throws
     * ClassCastException. Per-technology values come back boxed when that technology's flag is set
     * and null otherwise, so a column for an absent technology reads null rather than the int
     * default 0.
     */
    @Nullable
    public Object getFieldValue(DbField dbField) {

        switch ((SaveableField) dbField) {
            case TIME: {
                return time;
            }
            // When several technologies were captured, LTE wins, then WCDMA, then GSM, then CDMA,
            // in the order CN_NETWORK_ID uses.
            case CN_TYPE: {
                if (lteRegistered) {
                    return NetworkTypeUtils.CellInfoType.LTE;
                } else if (wcdmaRegistered) {
                    return NetworkTypeUtils.CellInfoType.WCDMA;
                } else if (gsmRegistered) {
                    return NetworkTypeUtils.CellInfoType.GSM;
                } else if (cdmaRegistered) {
                    return NetworkTypeUtils.CellInfoType.CDMA;
                } else {
                    return NetworkTypeUtils.CellInfoType.UNKNOWN;
                }
            }
            case CN_REGISTERED: {
                return registered;
            }
            // These five generic columns always yield null; the actual values live in the
            // per-technology columns below.
            case CN_CID:
            case CN_LAC:
            case CN_PSC:
            case CN_RSSI:
            case CN_NETWORK_TYPE_INT: {
                return null;
            }
            case CN_NETWORK_ID: {
                // MCC followed by MNC of the first captured technology, else the given key
                if (lteRegistered) {
                    // The leading empty string forces string concatenation; without it the two
                    // ints would be added. For example, MCC 262 with MNC 1 gives "2621".
                    return "" + lteMcc + lteMnc;
                } else if (wcdmaRegistered) {
                    return "" + wcdmaMcc + wcdmaMnc;
                } else if (gsmRegistered) {
                    return "" + gsmMcc + gsmMnc;
                } else {
                    // CDMA keeps no MCC or MNC here, so a result holding only CDMA, or no
                    // technology, uses the key given to the constructor.
                    return key;
                }
            }
            case CN_CDMA_LNG: {
                return cdmaRegistered ? cdmaLng : null;
            }
            case CN_CDMA_LAT: {
                return cdmaRegistered ? cdmaLat : null;
            }
            case CN_CDMA_NET_ID: {
                return cdmaRegistered ? cdmaNetworkId : null;
            }
            case CN_CDMA_SYS_ID: {
                return cdmaRegistered ? cdmaSystemId : null;
            }
            case CN_CDMA_BSID: {
                return cdmaRegistered ? cdmaBasestationId : null;
            }
            case CN_CDMA_ASU: {
                return cdmaRegistered ? cdmaAsuLevel : null;
            }
            case CN_CDMA_DBM: {
                return cdmaRegistered ? cdmaDbm : null;
            }
            case CN_CDMA_ECIO: {
                return cdmaRegistered ? cdmaEcio : null;
            }
            case CN_CDMA_LEVEL: {
                return cdmaRegistered ? cdmaLevel : null;
            }
            case CN_EVDO_DBM: {
                return cdmaRegistered ? evdoDbm : null;
            }
            case CN_EVDO_ECIO: {
                return cdmaRegistered ? evdoEcio : null;
            }
            case CN_EVDO_LEVEL: {
                return cdmaRegistered ? evdoLevel : null;
            }
            case CN_EVDO_SNR: {
                return cdmaRegistered ? evdoSnr : null;
            }

            case CN_GSM_CID: {
                return gsmRegistered ? gsmCid : null;
            }
            case CN_GSM_LAC: {
                return gsmRegistered ? gsmLac : null;
            }
            case CN_GSM_MCC: {
                return gsmRegistered ? gsmMcc : null;
            }
            case CN_GSM_MNC: {
                return gsmRegistered ? gsmMnc : null;
            }
            // Returned without checking gsmRegistered; the field is null until a GSM cell is
            // loaded on Android N or later, so it already reads null when no GSM cell was
            // captured.
            case CN_GSM_ARFCN: {
                return gsmArfcn;
            }
            case CN_GSM_BSIC: {
                return gsmBsic;
            }
            case CN_GSM_ASU: {
                return gsmRegistered ? gsmAsuLevel : null;
            }
            case CN_GSM_DBM: {
                return gsmRegistered ? gsmDbm : null;
            }
            case CN_GSM_LEVEL: {
                return gsmRegistered ? gsmLevel : null;
            }
            case CN_LTE_CI: {
                return lteRegistered ? lteCi : null;
            }
            case CN_LTE_PCI: {
                return lteRegistered ? ltePci : null;
            }
            case CN_LTE_TAC: {
                return lteRegistered ? lteTac : null;
            }
            case CN_LTE_MCC: {
                return lteRegistered ? lteMcc : null;
            }
            case CN_LTE_MNC: {
                return lteRegistered ? lteMnc : null;
            }
            case CN_LTE_ASU: {
                return lteRegistered ? lteAsuLevel : null;
            }
            // Like the GSM ARFCN, returned ungated, relying on the field staying null when no LTE
            // cell set it.
            case CN_LTE_EARFCN: {
                return lteEarfcn;
            }
            case CN_LTE_DBM: {
                return lteRegistered ? lteDbm : null;
            }
            case CN_LTE_LEVEL: {
                return lteRegistered ? lteLevel : null;
            }
            case CN_LTE_TIMING_ADVANCE: {
                return lteRegistered ? lteTimingAdvance : null;
            }
            case CN_WCDMA_CID: {
                return wcdmaRegistered ? wcdmaCid : null;
            }
            case CN_WCDMA_LAC: {
                return wcdmaRegistered ? wcdmaLac : null;
            }
            case CN_WCDMA_MCC: {
                return wcdmaRegistered ? wcdmaMcc : null;
            }
            case CN_WCDMA_MNC: {
                return wcdmaRegistered ? wcdmaMnc : null;
            }

            case CN_WCDMA_PSC: {
                return wcdmaRegistered ? wcdmaPsc : null;
            }
            // Returned ungated; null unless a WCDMA cell was loaded on Android N or later.
            case CN_WCDMA_UARFCN: {
                return wcdmaUarfcn;
            }
            case CN_WCDMA_ASU: {
                return wcdmaRegistered ? wcdmaAsuLevel : null;
            }
            case CN_WCDMA_DBM: {
                return wcdmaRegistered ? wcdmaDbm : null;
            }
            case CN_WCDMA_LEVEL: {
                return wcdmaRegistered ? wcdmaLevel : null;
            }
            // Constants without a case of their own, such as CN_GSM_PSC, yield null.
            default: return null;

        }
    }


    /**
     * Dispatches on the runtime subclass of source and copies that technology's values into
     * fields, once per technology. If the technology's flag is already set, the cell is ignored,
     * so the first cell of each technology is kept. Calling it again with cells of other
     * technologies adds their values, so one result can hold several. A subclass other than the
     * four checked leaves every field except registered untouched.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void loadCellInfo(@NonNull CellInfo source) {
        // Set before the type checks, so it reflects this source even when the cell itself is then
        // skipped.
        registered = source.isRegistered();
      if (source instanceof CellInfoLte) {
            // Unlike the other three branches, LTE values are taken only from a cell that reports
            // itself registered. An unregistered LTE cell leaves lteRegistered false, so a later
            // registered one can still fill the fields.
            if (registered && !lteRegistered) {
                lteRegistered = true;
                CellInfoLte cellInfoLte = (CellInfoLte)source;

                CellIdentityLte cid = cellInfoLte.getCellIdentity();
                lteCi = cid.getCi();
                ltePci = cid.getPci();
                lteTac = cid.getTac();
                lteMcc = cid.getMcc();
                lteMnc = cid.getMnc();

                // getEarfcn exists from API 24 (Android N); on older releases lteEarfcn keeps its
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    lteEarfcn = cid.getEarfcn();
                }

                CellSignalStrengthLte lteSignalStrength = cellInfoLte.getCellSignalStrength();
                lteAsuLevel = lteSignalStrength.getAsuLevel();
                lteDbm = lteSignalStrength.getDbm();
                lteLevel = lteSignalStrength.getLevel();
                lteTimingAdvance = lteSignalStrength.getTimingAdvance();

            }
        } else if (source instanceof CellInfoCdma) {
            if (!cdmaRegistered) {
                cdmaRegistered = true;

                CellInfoCdma cellInfoCdma = (CellInfoCdma)source;

                CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();

                cdmaBasestationId = cellIdentityCdma.getBasestationId();
                cdmaSystemId = cellIdentityCdma.getSystemId();
                cdmaNetworkId = cellIdentityCdma.getNetworkId();
                // The cell's reported position is copied as two ints; CN_CDMA_LAT and CN_CDMA_LNG
                // return them only while cdmaRegistered is true.
                cdmaLat = cellIdentityCdma.getLatitude();
                cdmaLng = cellIdentityCdma.getLongitude();

                CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                cdmaAsuLevel = cellSignalStrengthCdma.getAsuLevel();
                cdmaDbm = cellSignalStrengthCdma.getCdmaDbm();
                cdmaEcio = cellSignalStrengthCdma.getCdmaEcio();
                cdmaLevel = cellSignalStrengthCdma.getCdmaLevel();
                evdoDbm = cellSignalStrengthCdma.getEvdoDbm();
                evdoEcio = cellSignalStrengthCdma.getEvdoEcio();
                evdoLevel = cellSignalStrengthCdma.getEvdoLevel();
                evdoSnr = cellSignalStrengthCdma.getEvdoSnr();

            }
        } else if (source instanceof CellInfoGsm) {
            if (!gsmRegistered) {
                gsmRegistered = true;

                CellInfoGsm cellInfoGsm = (CellInfoGsm)source;

                CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                gsmCid = cellIdentityGsm.getCid();
                gsmLac = cellIdentityGsm.getLac();
                gsmMcc = cellIdentityGsm.getMcc();
                gsmMnc = cellIdentityGsm.getMnc();

                // getArfcn and getBsic exist from API 24, so on older releases both fields stay
                // null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    gsmArfcn = cellIdentityGsm.getArfcn();
                    gsmBsic = cellIdentityGsm.getBsic();
                }

                CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                gsmAsuLevel = cellSignalStrengthGsm.getAsuLevel();
                gsmDbm = cellSignalStrengthGsm.getDbm();
                gsmLevel = cellSignalStrengthGsm.getLevel();

           }
        } else if (source instanceof CellInfoWcdma) {
            // The cast comes before the flag check here, but it cannot fail because instanceof has
            // already matched.
            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) source;
            if (!wcdmaRegistered) {

                wcdmaRegistered = true;

                CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();

                wcdmaCid = cellIdentityWcdma.getCid();
                wcdmaLac = cellIdentityWcdma.getLac();
                wcdmaMcc = cellIdentityWcdma.getMcc();
                wcdmaMnc = cellIdentityWcdma.getMnc();
                wcdmaPsc = cellIdentityWcdma.getPsc();

                // getUarfcn exists from API 24; on older releases wcdmaUarfcn stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    wcdmaUarfcn = cellIdentityWcdma.getUarfcn();
                }

                CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                wcdmaAsuLevel = cellSignalStrengthWcdma.getAsuLevel();
                wcdmaDbm = cellSignalStrengthWcdma.getDbm();
                wcdmaLevel = cellSignalStrengthWcdma.getLevel();
                }
        }


    }

    /**
     * Always returns EMPTY, whatever cells were loaded.
     */
    @NonNull
    @Override
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }


    /**
     * Each constant names one stored column: name() is its key, type is the Java type declared for
     * it, and minVersion is exposed through getMinVersion. Declaration order is the order in which
     * writeToContentValues writes the columns.
     */
    public enum SaveableField implements DbField {

        TIME(3000000, Long.class),
        CN_TYPE(3000000, String.class),
        CN_REGISTERED(3000000, Boolean.class),
        CN_CID(3000000, Integer.class),
        CN_LAC(3000000, Integer.class),
        CN_PSC(3000000, Integer.class),
        CN_RSSI(3000000, Integer.class),
        CN_NETWORK_TYPE_INT(3000000, Integer.class),
        CN_NETWORK_ID(3000000, Integer.class),
        CN_CDMA_LAT(3000000, Double.class),
        CN_CDMA_LNG(3000000, Double.class),
        CN_CDMA_NET_ID(3000000, Long.class),
        CN_CDMA_SYS_ID(3000000, Long.class),
        CN_CDMA_BSID(3000000, Long.class),
        CN_CDMA_ASU(3000000, Integer.class),
        CN_CDMA_DBM(3000000, Integer.class),
        CN_CDMA_ECIO(3000000, Integer.class),
        CN_CDMA_LEVEL(3000000, Integer.class),
        CN_EVDO_DBM(3000000, Integer.class),
        CN_EVDO_ECIO(3000000, Integer.class),
        CN_EVDO_LEVEL(3000000, Integer.class),
        CN_EVDO_SNR(3000000, Integer.class),
        CN_GSM_CID(3000000, Integer.class),
        CN_GSM_LAC(3000000, Integer.class),
        CN_GSM_PSC(3000000, Integer.class),
        CN_GSM_MCC(3000000, Integer.class),
        CN_GSM_MNC(3000000, Integer.class),
        /**
         * ARFCN, BSIC, EARFCN and UARFCN, the four values read only on Android N and later, carry
         * the higher minVersion 3016000; all the others use 3000000.
         */
        CN_GSM_ARFCN(3016000, Integer.class),
        CN_GSM_BSIC(3016000, Integer.class),
        CN_GSM_ASU(3000000, Integer.class),
        CN_GSM_DBM(3000000, Integer.class),
        CN_GSM_LEVEL(3000000, Integer.class),
        CN_LTE_CI(3000000, Integer.class),
        CN_LTE_MCC(3000000, Integer.class),
        CN_LTE_MNC(3000000, Integer.class),
        CN_LTE_PCI(3000000, Integer.class),
        CN_LTE_TAC(3000000, Integer.class),
        CN_LTE_EARFCN(3016000, Integer.class),
        CN_LTE_ASU(3000000, Integer.class),
        CN_LTE_DBM(3000000, Integer.class),
        CN_LTE_LEVEL(3000000, Integer.class),
        CN_LTE_TIMING_ADVANCE(3000000, Integer.class),
        CN_WCDMA_CID(3000000, Integer.class),
        CN_WCDMA_LAC(3000000, Integer.class),
        CN_WCDMA_MCC(3000000, Integer.class),
        CN_WCDMA_MNC(3000000, Integer.class),
        CN_WCDMA_PSC(3000000, Integer.class),
        CN_WCDMA_UARFCN(3016000, Integer.class),
        CN_WCDMA_ASU(3000000, Integer.class),
        CN_WCDMA_DBM(3000000, Integer.class),
        CN_WCDMA_LEVEL(3000000, Integer.class);



        public final Class type;
        public final int minVersion;

        private SaveableField(int minVersion, Class type) {
            this.type = type;
            this.minVersion = minVersion;
        }

        @Override
        public int getMinVersion() {
            return minVersion;
        }

        @Override
        public String getName() {
            // Uses the constant's own identifier, so renaming a constant also renames its column
            // key in writeToContentValues.
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }
    }
}
