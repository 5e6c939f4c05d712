package com.raltatia.datacollection.measurements.templates;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;

import java.util.Set;

/**
 * Implemented by measurements that depend on continuous monitors being registered before they run.
 */
public interface HasRequiredListeners {

    /**
     * @return The listeners that need to be active.
     */

    @NonNull
    Set<ContinuousMonitor> getRequiredListeners();
}
