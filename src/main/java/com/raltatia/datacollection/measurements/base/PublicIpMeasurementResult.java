/*
 * Holds one public IP string for storage and describes the table that stores it. The static
 * helpers build the column definitions and the version upgrade statements from the SaveableField
 * constants, so adding a constant changes both the schema and the row. fillContentValues writes
 * publicIp under the PUBLIC_IP column, and the event reported is always EMPTY.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

import java.util.List;

public class PublicIpMeasurementResult implements Saveable {
    public String publicIp;

    public static String getColumnNames() {
        return DbUtils.buildColumnDefinitions(SaveableField.values());
    }

    @NonNull
    public static List<String> getColumnNamesFor(int oldVersionCode, int newVersionCode, String tableName) {
        return DbUtils.alterTableStatements(oldVersionCode, newVersionCode, tableName, SaveableField.values());
    }

    @Override
    @NonNull
    public ContentValues fillContentValues(@NonNull ContentValues cv) {
        SaveableField[] fields = SaveableField.values();
        for (DbField field : fields) {
            // The ternary puts null in any column other than PUBLIC_IP. With PUBLIC_IP as the only
            // current constant, it always writes publicIp, which stays null until setPublicIp is
            // called.
            DbUtils.put(cv, field.getName(), field == SaveableField.PUBLIC_IP ? publicIp : null);
        }
        return cv;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    @Override
    @NonNull
    public ScheduleManager.Event getEvent() {
        return ScheduleManager.Event.EMPTY;
    }

    public enum SaveableField implements DbField {
        PUBLIC_IP(3006000, String.class);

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
