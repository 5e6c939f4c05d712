/*
 * Trigger-sensor measurement for the significant-motion sensor, with a 2000 ms delay and a
 * duration object shared through a static field on SignificantMotionMeasurementResult.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.MeasurementManager;

public class SignificantMotionMeasurement extends TriggerSensorMeasurement {

	@Override
	public int getDelayMs() {
		return 2000;
	}

	@NonNull
	@Override
	public MeasurementManager.MeasurementClass getType() {
		return MeasurementManager.MeasurementClass.SIGNIFICANT_MOTION;
	}

	@Override
	public MeasurementDuration getDuration() {
		// The shared result is created on first use and gets a 2000 ms detection duration on every
		// call, which overwrites any value set earlier.
		if (SignificantMotionMeasurementResult.instance == null) {
			SignificantMotionMeasurementResult.instance = new SignificantMotionMeasurementResult();
		}
		SignificantMotionMeasurementResult.instance.setDurationMs(2000L);
		if (SignificantMotionMeasurementResult.instance == null) {
			SignificantMotionMeasurementResult.instance = new SignificantMotionMeasurementResult();
		}
		return SignificantMotionMeasurementResult.instance;
	}

	@Override
	public int getSensorType() {
		return Sensor.TYPE_SIGNIFICANT_MOTION;
	}
}
