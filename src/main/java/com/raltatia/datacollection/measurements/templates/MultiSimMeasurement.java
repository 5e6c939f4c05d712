package com.raltatia.datacollection.measurements.templates;

import android.telephony.TelephonyManager;

import java.util.Map;

/**
 * Provides one {@link Saveable} per SIM, keyed by its {@link TelephonyManager}.
 */

public interface MultiSimMeasurement extends Measurement {

    /**
     * A value may be null for a SIM with nothing to save, so callers skip null entries.
     */
    Map<TelephonyManager, Saveable> getSaveablesBySim();
}
