/*
 * Supplies runtime values for each SaveableField, which may change between rows: SDK and database
 * version constants, app and Android versions, and identifiers from the current config.
 * fillContentValues walks every field through getFieldValue into one ContentValues row, while
 * getFieldNames and getFieldNamesInRange hand the same field list to DbUtils for column
 * definitions and for table-altering statements between two version codes.
 */
package com.raltatia.datacollection.measurements.invariable;

import android.content.ContentValues;
import android.os.Build;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.Utils;

import java.util.List;

/**
 * These values are calculated at runtime and can change in between uses,
 * but still useful to keep
 */
public class SemiVariable {

	/**
	 * minVersion is on the same scale as DB_VRS_CODE, 3044000 for the current database; each
	 * constant's name is also the key under which fillContentValues stores its value.
	 */
	public enum SaveableField implements DbField {
		APP_VRS_CODE(3000000, String.class),
		DC_VRS_CODE(3000000, String.class),
		DB_VRS_CODE(3003000, String.class),
		ANDROID_VRS(3000000, String.class),
		ANDROID_SDK(3000000, Integer.class),
		CLIENT_VRS_CODE(3029000, Integer.class),
		COHORT_ID(3030000, String.class),
		REPORT_CONFIG_REVISION(3031000, Integer.class),
		REPORT_CONFIG_ID(3031000, Integer.class),
		CONFIG_HASH(3039000, String.class);

		public final Class valueType;
		public final int minVersion;

		private SaveableField(int minVersion, Class valueType) {
			this.valueType = valueType;
			this.minVersion = minVersion;
		}

		@Override
		public String getName() {
			return name();
		}

		@Override
		public int getMinVersion() {
			return this.minVersion;
		}

		@Override
		public Class getType() {
			return this.valueType;
		}

	}

	/**
	 * Writes every SaveableField into the given values and returns that same object, so callers
	 * can pass a row that already holds other columns.
	 */
	@NonNull
	public static ContentValues fillContentValues(@NonNull ContentValues values) {
		for (DbField field : SaveableField.values()) {
			DbUtils.put(values, field.getName(), getFieldValue(field));
		}
		return values;
	}

	/**
	 * Casts to SaveableField, so passing any other DbField, such as an Invariant, throws
	 * ClassCastException; APP_VRS_CODE and CLIENT_VRS_CODE read the same version code.
	 */
	public static Object getFieldValue(DbField field) {
		Object value = null;
		switch ((SaveableField) field) {
			case DB_VRS_CODE: {
				value = 3044000; //Version of current database
				break;
			}
			case DC_VRS_CODE: {
				value = "72.0.2"; //Version of this DC SDK
				break;
			}
			case APP_VRS_CODE: {
				value = Utils.getAppVersionCode(RaltaTiaNdcSdk.context);
				break;
			}
			case ANDROID_SDK: {
				value = (Build.VERSION.SDK_INT);
				break;
			}
			case ANDROID_VRS: {
				value = Build.VERSION.RELEASE;
				break;
			}
			case CLIENT_VRS_CODE: {
				value = Utils.getAppVersionCode(RaltaTiaNdcSdk.context);
				break;
			}
			// The config values are read from ConfigManager on every call, so each row reflects
			// the config current at that moment; REPORT_CONFIG_REVISION takes the config id.
			case CONFIG_HASH: {
				value = ConfigManager.getInstance().getConfig().getConfigHash();
				break;
			}
			case REPORT_CONFIG_ID: {
				value = ConfigManager.getInstance().getConfig().getReportConfigId();
				break;
			}
			case REPORT_CONFIG_REVISION: {
				value = ConfigManager.getInstance().getConfig().getConfigId();
				break;
			}
			case COHORT_ID: {
				value = ConfigManager.getInstance().getConfig().getCohortId();
				break;
			}
		}

		return value;
	}

	public static String getFieldNames() {
		return DbUtils.buildColumnDefinitions(SaveableField.values());
	}

	@NonNull
	public static List<String> getFieldNamesInRange(int oldVersionCode,
													int newVersionCode,
													String tableName) {
		return DbUtils.alterTableStatements(
				oldVersionCode,
				newVersionCode,
				tableName,
				SaveableField.values()
		);
	}

}
