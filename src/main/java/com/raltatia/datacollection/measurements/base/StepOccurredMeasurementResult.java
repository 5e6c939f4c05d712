/*
 * Record of whether a step occurred and how long detection ran, written to two database columns.
 * Its static instance is the single object that StepOccurredMeasurement returns as its duration
 * target.
 */
package com.raltatia.datacollection.measurements.base;

import android.content.ContentValues;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.DbField;
import com.raltatia.datacollection.utils.DbUtils;

public class StepOccurredMeasurementResult implements Saveable, MeasurementDuration {

	/**
	 * Shared by every user of the class and created lazily by StepOccurredMeasurement.getDuration.
	 */
	public static StepOccurredMeasurementResult instance;
	public boolean occurred;
	public long detectDurationMs;

	@NonNull
	@Override
	public ContentValues toContentValues(@NonNull ContentValues accumulator) {
		for (SaveableField field : SaveableField.values()) {
			Object value = null;
			// Each constant has a case, so no column is written as null; occurred becomes a
			// Boolean and detectDurationMs a Long.
			switch (field) {
				case STEP_OCC:
					value = occurred;
					break;
				case STEP_DETECT_DUR:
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
		this.detectDurationMs = durationMs;
	}

	public enum SaveableField implements DbField {
		STEP_OCC(3000000, Boolean.class),
		STEP_DETECT_DUR(3000000, Long.class);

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
