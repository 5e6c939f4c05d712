/*
 * Describes one scheduled measurement: its label, the Measurement to run, an enabled flag, a
 * duration with -1 as the default, and a keep-alive flag. The copy constructor copies each field
 * but shares the same Measurement object. getEmpty lazily creates one shared, disabled instance
 * labelled "empty" whose measurement is MeasurementClass.EMPTY. Changes made through its setters
 * are seen by every caller of getEmpty.
 */
package com.raltatia.datacollection.measurements;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.templates.Measurement;

@Expose
public class MeasurementInstruction {

    public String label;
    public boolean loaded;
    public boolean enabled = true;
    public long durationMs = -1;
    public Measurement measurement;
    public boolean keepAlive = true;

    public MeasurementInstruction(String label, Measurement measurement, boolean enabled) {
        this.label = label;
        this.measurement = measurement;
        this.enabled = enabled;
    }

    public MeasurementInstruction(@NonNull MeasurementInstruction instruction) {
        this.label = instruction.label;
        this.loaded = instruction.loaded;
        this.enabled = instruction.enabled;
        this.durationMs = instruction.durationMs;
        this.measurement = instruction.measurement;
        this.keepAlive = instruction.keepAlive;
    }

    public static MeasurementInstruction emptyInstance;

    /**
     * Created on first call and returned on every later call, with no locking around the null
     * check.
     */
    public static MeasurementInstruction getEmpty() {
        if (emptyInstance == null) {
            emptyInstance = new MeasurementInstruction("empty", MeasurementManager.MeasurementClass.EMPTY, false);
        }
        return emptyInstance;
    }

    public Measurement getMeasurement() {
        return measurement;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getLabel() {
        return label;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
