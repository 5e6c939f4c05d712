/*
 * Single-shot trigger-sensor measurement for the step-detector sensor, with a 2000 ms delay and
 * its duration object kept as a static singleton on StepOccurredMeasurementResult.
 */
package com.raltatia.datacollection.measurements.base;

import android.hardware.Sensor;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

public class StepOccurredMeasurement extends TriggerSensorMeasurement implements SingleMeasurement {

	@Override
	public int getDelayMs() {
		return 2000;
	}

	@NonNull
	@Override
	public MeasurementManager.MeasurementClass getType() {
		return MeasurementManager.MeasurementClass.STEP_OCCURRED;
	}

	@Override
	public MeasurementDuration getDuration() {
		// Created on first use; unlike the significant-motion version, no duration is set here, so
		// a new instance keeps detectDurationMs at 0.
		if (StepOccurredMeasurementResult.instance == null) {
			StepOccurredMeasurementResult.instance = new StepOccurredMeasurementResult();
		}
		return StepOccurredMeasurementResult.instance;
	}

	@Override
	public int getSensorType() {
		return Sensor.TYPE_STEP_DETECTOR;
	}
}
