/*
 * Stores the fields of a report as one database row: problem type and subtype, sentiment, detail,
 * a manually entered position with its context, the appQoe fields, and a custom question and
 * response. Setters fill the public fields, then fillContentValues walks every SaveableField
 * constant and puts the matching field's value under the constant's name. Primitive fields are
 * boxed, so an int, boolean or double that was never set is written as 0, false or 0.0, while
 * unset strings and objects are written as null.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class ReportMeasurementResult implements Saveable {
    public String problemType;
    public int problemTypeInt;
    public String problemSubtype;
    public int problemSubtypeInt;
    public boolean sentimentAdjusted;
    public String sentiment;
    public int sentimentInt;
    public boolean detailAdjusted;
    public String detail;
    /**
     * This flag is stored as RP_LOC_ADJ next to the coordinates, which default to 0.0 and are
     * written even when they were never set.
     */
    public boolean locationAdjusted;
    public double manualLat;
    public double manualLng;
    public LocationContext locationContext;
    public String appQoePackage;
    public String appQoeActivity;
    /**
     * This field is a boxed Integer, so its column can receive null, unlike the int fields, which
     * are written as 0 when unset.
     */
    public Integer appQoeLastUsed;
    public String appQoeExperience;
    public String appQoeComment;
    public String customQuestionId;
    public String customQuestionText;
    public String customResponseId;
    public String customResponseText;

    @Override
    @NonNull
    public ContentValues fillContentValues(@NonNull ContentValues cv) {
        // Keys are the enum names; for example, problemTypeInt set to 3 is stored as
        // RP_PROBLEM_TYPE_INT = 3.
        for (SaveableField field : SaveableField.values()) {
            Object value;
            String fieldName = field.getName();

            switch (field) {
                case RP_PROBLEM_TYPE:
                    value = problemType;
                    break;
                case RP_PROBLEM_TYPE_INT:
                    value = problemTypeInt;
                    break;
                case RP_PROBLEM_SUBTYPE:
                    value = problemSubtype;
                    break;
                case RP_PROBLEM_SUBTYPE_INT:
                    value = problemSubtypeInt;
                    break;
                case RP_SENTIMENT_ADJ:
                    value = sentimentAdjusted;
                    break;
                case RP_SENTIMENT:
                    value = sentiment;
                    break;
                case RP_SENTIMENT_INT:
                    value = sentimentInt;
                    break;
                case RP_DETAIL_ADJ:
                    value = detailAdjusted;
                    break;
                case RP_DETAIL:
                    value = detail;
                    break;
                case RP_LOC_ADJ:
                    value = locationAdjusted;
                    break;
                case RP_MAN_LAT:
                    value = manualLat;
                    break;
                case RP_MAN_LNG:
                    value = manualLng;
                    break;
                case RP_MAN_LOC_CONTEXT:
                    // The context is stored as its numeric code, so INDOORS gives 0, OUTDOORS
                    // gives 1 and UNKNOWN gives -1. A null context stays null rather than becoming
                    // -1.
                    value = locationContext == null ? null : locationContext.getCode();
                    break;
                case RP_APPQOE_PACKAGE:
                    value = appQoePackage;
                    break;
                case RP_APPQOE_ACTIVITY:
                    value = appQoeActivity;
                    break;
                case RP_APPQOE_LAST_USED:
                    value = appQoeLastUsed; // Can be null
                    break;
                case RP_APPQOE_EXPERIENCE:
                    value = appQoeExperience;
                    break;
                case RP_APPQOE_COMMENT:
                    value = appQoeComment;
                    break;
                case RP_CUST_QUESTION_ID:
                    value = customQuestionId;
                    break;
                case RP_CUST_QUESTION_TXT:
                    value = customQuestionText;
                    break;
                case RP_CUST_RESPONSE_ID:
                    value = customResponseId;
                    break;
                case RP_CUST_RESPONSE_TXT:
                    value = customResponseText;
                    break;
                // No current constant reaches this branch. It makes value definitely assigned
                // before the put, and it writes null for any constant added without a case.
                default:
                    value = null;
            }

            DbUtils.put(cv, fieldName, value);

        }

        return cv;
    }

    @Override
    @Nullable
    public ScheduleManager.Event getEvent() {
        // The other results here return the EMPTY event, but this one returns null, so callers
        // must handle a missing event.
        return null;
    }

    @Expose
    public void setProblemType(String problemType) {
        this.problemType = problemType;
    }

    @Expose
    public void setProblemTypeInt(int problemTypeInt) {
        this.problemTypeInt = problemTypeInt;
    }

    @Expose
    public void setProblemSubtype(String problemSubtype) {
        this.problemSubtype = problemSubtype;
    }

    @Expose
    public void setProblemSubtypeInt(int problemSubtypeInt) {
        this.problemSubtypeInt = problemSubtypeInt;
    }

    @Expose
    public void setSentimentAdjusted(boolean sentimentAdjusted) {
        this.sentimentAdjusted = sentimentAdjusted;
    }

    @Expose
    public void setSentiment(String sentiment) {
        this.sentiment = sentiment;
    }

    @Expose
    public void setSentimentInt(int sentimentInt) {
        this.sentimentInt = sentimentInt;
    }

    /**
     * setDetailAdj and setLocAdj have short names but set detailAdjusted and locationAdjusted,
     * which are stored as RP_DETAIL_ADJ and RP_LOC_ADJ.
     */
    @Expose
    public void setDetailAdj(boolean adjusted) {
        this.detailAdjusted = adjusted;
    }

    @Expose
    public void setDetail(String detail) {
        this.detail = detail;
    }

    @Expose
    public void setLocAdj(boolean adjusted) {
        this.locationAdjusted = adjusted;
    }

    /**
     * The coordinates are stored unchanged as doubles in RP_MAN_LAT and RP_MAN_LNG, with no range
     * check applied.
     */
    @Expose
    public void setManLat(double lat) {
        this.manualLat = lat;
    }

    @Expose
    public void setManLng(double lng) {
        this.manualLng = lng;
    }

    @Expose
    public void setLocationContext(LocationContext locationContext) {
        this.locationContext = locationContext;
    }

    public class AppQoeReporter {
        public AppQoeReporter() {
        }
    }

    public class CustomQuestionResponder {
        public CustomQuestionResponder() {
        }
    }


    /**
     * These codes are what the RP_MAN_LOC_CONTEXT column receives. The -1 initializer on code is
     * always overwritten by the constructor.
     */
    public enum LocationContext {
        UNKNOWN(-1), INDOORS(0), OUTDOORS(1);

        public int code = -1;

        LocationContext(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The version codes that getCode reports group the columns: the first twelve use 3000000, the
     * location context uses 3019000, the appQoe columns use 3022000 and the custom question
     * columns use 3024000.
     */
    public enum SaveableField implements DbField {
        RP_PROBLEM_TYPE(3000000, String.class),
        RP_PROBLEM_TYPE_INT(3000000, Integer.class),
        RP_PROBLEM_SUBTYPE(3000000, String.class),
        RP_PROBLEM_SUBTYPE_INT(3000000, Integer.class),
        RP_SENTIMENT_ADJ(3000000, Boolean.class),
        RP_SENTIMENT(3000000, String.class),
        RP_SENTIMENT_INT(3000000, Integer.class),
        RP_DETAIL_ADJ(3000000, Boolean.class),
        RP_DETAIL(3000000, String.class),
        RP_LOC_ADJ(3000000, Boolean.class),
        RP_MAN_LAT(3000000, Double.class),
        RP_MAN_LNG(3000000, Double.class),
        RP_MAN_LOC_CONTEXT(3019000, Integer.class),
        RP_APPQOE_PACKAGE(3022000, String.class),
        RP_APPQOE_ACTIVITY(3022000, String.class),
        RP_APPQOE_LAST_USED(3022000, Integer.class),
        RP_APPQOE_EXPERIENCE(3022000, String.class),
        RP_APPQOE_COMMENT(3022000, String.class),
        RP_CUST_QUESTION_ID(3024000, String.class),
        RP_CUST_QUESTION_TXT(3024000, String.class),
        RP_CUST_RESPONSE_ID(3024000, String.class),
        RP_CUST_RESPONSE_TXT(3024000, String.class),
        ;

        public final int addedVersionCode;
        public final Class type;

        SaveableField(int addedVersionCode, Class type) {
            this.type = type;
            this.addedVersionCode = addedVersionCode;
        }

        @Override
        public int getCode() {
            return addedVersionCode;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }
    }
}
