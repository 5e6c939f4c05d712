package com.raltatia.datacollection.measurements;

import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.measurements.videotest.VideoTest;

public class CoreVideoTestMeasurement extends CoreVideoMeasurement implements VideoTest.OnProgressListener {

    public long targetDuration;
    public boolean thresholdReached = false;

    @Override
    public void onProgress(long durMs) {
        // Fires only once per run, when positive progress first reaches the target;
        // thresholdReached is reset in perform.
        if (durMs > 0 && durMs >= targetDuration) {
            if (!thresholdReached) {
                thresholdReached = true;
                videoTest.onTargetDurationReached();
            }
        }
    }

    @Override
    public void perform(MeasurementInstruction measurementInstruction) {
        // When a test is already running, its target duration and threshold flag are left
        // unchanged, and nothing starts, as performVideo returns at the same check.
        if (running.get()) {
            return;
        }

        // A plain instruction has no test config, which counts as no target set.
        long latencyMs = measurementInstruction instanceof VideoMeasurementInstruction
                ? ((VideoMeasurementInstruction) measurementInstruction).getTestConfig().getTargetDurationMs() : -1;
        // A value of -1 means no target was set in the test config, so the default from the
        // configuration is used.
        if (latencyMs == -1) {
            latencyMs = ConfigManager.getInstance().getConfig().getDefaultVideoTargetDurationMs();
        }
        targetDuration = latencyMs;
        videoTest.setTargetDuration(targetDuration);
        thresholdReached = false;
        // Started only now, so early progress is compared with this run's target.
        super.perform(measurementInstruction);
    }
}
