/*
 * Record of whether significant motion occurred and for how long detection ran, written to two
 * database columns. A single static instance serves as both the saved result and the duration
 * target that SignificantMotionMeasurement fills in.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class SignificantMotionMeasurementResult implements Saveable, MeasurementDuration {

	/**
	 * Shared by every user of the class and created lazily by
	 * SignificantMotionMeasurement.getDuration.
	 */
	public static SignificantMotionMeasurementResult instance;
	public boolean occurred;
	public long detectDurationMs;

	@NonNull
	@Override
	public ContentValues toContentValues(@NonNull ContentValues accumulator) {
		for (SaveableField field : SaveableField.values()) {
			Object value = null;
			// Both constants have a case, so each column gets a value, boxed as Boolean or Long to
			// match the enum's declared type.
			switch (field) {
				case SIG_MOTION_OCC:
					value = occurred;
					break;
				case SIG_MOTION_DETECT_DUR:
					value = detectDurationMs;
					break;
			}
			DbUtils.put(accumulator, field.getColumnName(), value);
		}
		return accumulator;
	}

	@NonNull
	@Override
	public ScheduleManager.Event getScheduleEvent() {
		return ScheduleManager.Event.EMPTY;
	}

	@Override
	public void setDurationMs(long durationMs) {
		// Called from SignificantMotionMeasurement.getDuration with 2000 on each call.
		this.detectDurationMs = durationMs;
	}

	public enum SaveableField implements DbField {
		SIG_MOTION_OCC(3000000, Boolean.class),
		SIG_MOTION_DETECT_DUR(3000000, Long.class);

		public final Class type;
		public final int id;

		SaveableField(int id, Class type) {
			this.type = type;
			this.id = id;
		}

		@Override
		public int getId() {
			return id;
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
}
