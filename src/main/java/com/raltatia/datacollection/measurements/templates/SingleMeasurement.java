package com.raltatia.datacollection.measurements.templates;

import androidx.annotation.Nullable;

/**
 * Used when a measurement provides a single {@link Saveable} object.
 */

public interface SingleMeasurement extends Measurement {

    /**
     * The Saveable for this object.
     */

    @Nullable
    Saveable getSaveable();
}
