/*
 * Runs a network speed test as a queue of sub-tests: one latency test, then download, then upload.
 * runSpeedTest resets the shared flags, picks transfer sizes from the instruction label, queues
 * the three tests and starts the first with a fresh result. Each sub-test reports back through the
 * TestListener callbacks. onTestCompleted advances the SpeedTestState, records reliability codes
 * when the connection changed, and hands the same result object to the next queued test. Once the
 * queue is empty it notifies finish and completion listeners. The static stopped flag and the enum
 * constants' reached and fail state are shared by every instance.
 */
package com.raltatia.datacollection.measurements.speedtest;

import static com.raltatia.datacollection.utils.NetworkTypeUtils.Generation.FOUR_G;
import static com.raltatia.datacollection.utils.NetworkTypeUtils.Generation.THREE_G;
import static com.raltatia.datacollection.utils.NetworkTypeUtils.Generation.THREE_POINT5_G;
import static com.raltatia.datacollection.utils.NetworkTypeUtils.Generation.TWO_G;

import android.net.ConnectivityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.measurements.AbstractFinishListenable;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.speedtest.download.DownloadTest;
import com.raltatia.datacollection.measurements.speedtest.upload.UploadProviderFactory;
import com.raltatia.datacollection.measurements.speedtest.upload.UploadTest;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.telephony.ConnectionInfo;
import com.raltatia.datacollection.utils.NetworkTypeUtils;
import com.raltatia.datacollection.utils.NetworkTypeUtils.Generation;
import com.raltatia.datacollection.utils.TelephonyUtilsFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpeedMeasurement extends AbstractFinishListenable
        implements GenericTest.TestListener, SingleMeasurement {

    /**
     * Static, so one stop request affects every instance. Only runSpeedTest clears it, at the
     * start of each run.
     */
    public static boolean stopped;

    @NonNull
    public final List<TestCompletionListener> completionListeners = new CopyOnWriteArrayList<>();

    @NonNull
    public ArrayList<GenericTest> tests = new ArrayList<>();

    public int manualDownloadSize;
    public int autoDownloadSize;

    public int manualUploadSize;
    public int autoUploadSize;

    public int downloadThreads;
    public int uploadThreads;

    public volatile SpeedTestState state = SpeedTestState.NOT_STARTED;

    @Nullable
    public TestProgressListener progressListener = new TestProgressListener() {
        @Override
        public void onProgress(SpeedMeasurementResult speedMeasurementResult, SpeedTestState speedTestState) {
        }
    };

    public final ConnectionInfo connectionInfo;
    /**
     * Transient, so it is skipped by Java serialization of the measurement.
     */
    public transient SpeedTestConfig config;
    public SpeedMeasurementResult result;

    public SpeedMeasurement() {
        // Uses the SDK's application context and shared telephony helper, and passes a null config
        // so the constructor loads it from ConfigManager.
        this(null, new ConnectionInfo(RaltaTiaNdcSdk.applicationContext,
                TelephonyUtilsFactory.InstanceHolder.instance), null);
    }

    public SpeedMeasurement(@Nullable TestProgressListener progressListener, ConnectionInfo connectionInfo,
                            SpeedTestConfig config) {
        if (config == null) {
            this.config = SpeedTestConfig.fromConfig(ConfigManager.getInstance().getConfig());
        } else {
            this.config = config;
        }

        // A null argument keeps the no-op default listener.
        if (progressListener != null) {
            this.progressListener = progressListener;
        }

        this.connectionInfo = connectionInfo;
        // Seeds the baseline network type and subtype. startNextTest replaces this object before
        // any sub-test runs.
        this.result =
                new SpeedMeasurementResult(this.connectionInfo.getNetworkType(), this.connectionInfo.getNetworkSubtype());

        manualDownloadSize = this.config.getDownloadDuration();
        autoDownloadSize = this.config.getUploadDuration();

        manualUploadSize = this.config.getTestTimeout();
        autoUploadSize = this.config.getMaxRetries();

        downloadThreads = this.config.getSampleSize();
        uploadThreads = this.config.getPingInterval();
    }

    @Override
    public int getTimeout() {
        // Fixed value, independent of the loaded config.
        return 20_000;
    }

    public SpeedMeasurementResult runSpeedTest(@NonNull MeasurementInstruction instruction) {
        // Enum constants are singletons, so clearing reached here resets it for every
        // SpeedMeasurement, not just this one.
        stopped = false;

        for (SpeedTestState state : SpeedTestState.ALL_STATES) {
            state.reached = false;
        }
        state = SpeedTestState.NOT_STARTED;

        String label = instruction.getLabel();
        // Only the exact label "manual" picks the manual sizes. Any other label, including an
        // empty one, picks the auto sizes. A null label throws NullPointerException.
        boolean isAuto = !label.equals("manual");

        int downloadSize;
        int uploadSize;

        if (isAuto) {
            downloadSize = autoDownloadSize;
            uploadSize = autoUploadSize;
        } else {
            downloadSize = manualDownloadSize;
            uploadSize = manualUploadSize;
        }

        int latencyPackets = config.getThreadCount();
        // The latency test's second argument is the number of configured download endpoints.
        int latencyThreads = config.getDownloadEndpoints().size();
        addTest(new LatencyTest(latencyPackets, latencyThreads, config));

        // Queue order here fixes run order: latency, download, upload.
        startDownload(downloadSize, downloadThreads);
        startUpload(uploadSize, uploadThreads);
        startNextTest();
        // Set after the first test has been started, so any state change that test makes
        // synchronously is overwritten here.
        state = SpeedTestState.PING_RUNNING;
        // This is the fresh object created in startNextTest and passed to the latency test.
        return result;
    }

    @VisibleForTesting
    public void startDownload(long size, int threads) {
        DownloadTest downloadTest = new DownloadTest(size, threads, config);
        addTest(downloadTest);
    }

    public final void addTest(@NonNull GenericTest test) {
        // Registers this measurement as the callback target, so the test's completion, progress
        // and failure reach the state machine.
        test.setListener(this);
        tests.add(test);
    }

    @VisibleForTesting
    public void updateReliability(@NonNull SpeedMeasurementResult.SubTestType resultType) {
        // The stored type and subtype are the values seen at the start or at the previous check,
        // and are compared against the connection now.
        int currentNetworkType = connectionInfo.getNetworkType();
        int currentNetworkSubtype = connectionInfo.getNetworkSubtype();

        // Reliability codes record which kind of network switch happened during the test
        if (result.getNetworkType() != currentNetworkType) {
            // A type change records 9 when the device is now on Wi-Fi and 13 otherwise. Either way
            // the baseline is updated and no subtype check follows.
            if (currentNetworkType == ConnectivityManager.TYPE_WIFI) {
                result.setReliability(9, resultType);
            } else {
                result.setReliability(13, resultType);
            }
            result.setNetworkType(currentNetworkType);
            result.setNetworkSubtype(currentNetworkSubtype);
            return;
        }

        boolean subtypeChanged = result.getNetworkSubtype() != currentNetworkSubtype;
        // Subtype changes count only while on mobile. Example: old subtype mapping to THREE_G and
        // new mapping to FOUR_G records 6. A Wi-Fi subtype change records nothing.
        if (subtypeChanged && (currentNetworkType == ConnectivityManager.TYPE_MOBILE)) {
            Generation oldGeneration = NetworkTypeUtils.getGeneration(result.getNetworkSubtype());
            Generation newGeneration = NetworkTypeUtils.getGeneration(currentNetworkSubtype);

            if (oldGeneration == TWO_G) {
                if (newGeneration == TWO_G) {
                    result.setReliability(2, resultType);
                } else if (newGeneration == THREE_G || newGeneration == THREE_POINT5_G) {
                    result.setReliability(5, resultType);
                } else if (newGeneration == FOUR_G) {
                    result.setReliability(7, resultType);
                } else {
                    // Code 8 covers a move from a known generation to one outside TWO_G, THREE_G,
                    // THREE_POINT5_G and FOUR_G.
                    result.setReliability(8, resultType);
                }
            } else if (oldGeneration == THREE_G || oldGeneration == THREE_POINT5_G) {
                if (newGeneration == TWO_G) {
                    result.setReliability(10, resultType);
                } else if (newGeneration == THREE_G || newGeneration == THREE_POINT5_G) {
                    result.setReliability(3, resultType);
                } else if (newGeneration == FOUR_G) {
                    result.setReliability(6, resultType);
                } else {
                    result.setReliability(8, resultType);
                }
            } else if (oldGeneration == FOUR_G) {
                if (newGeneration == TWO_G) {
                    result.setReliability(12, resultType);
                } else if (newGeneration == THREE_G || newGeneration == THREE_POINT5_G) {
                    result.setReliability(11, resultType);
                } else if (newGeneration == FOUR_G) {
                    // An incoherent scenario: no code is set.
                } else {
                    result.setReliability(8, resultType);
                }
            } else {
                // An unhandled scenario: no code is set.
            }
        }
        // The stored network type and subtype are refreshed even when no code is set, so the next
        // sub-test compares against the current connection.
        result.setNetworkType(currentNetworkType);
        result.setNetworkSubtype(currentNetworkSubtype);
    }

    @Override
    public synchronized void onTestCompleted(SpeedMeasurementResult speedMeasurementResult) {
        // After a stop, late completions from a running test neither advance the state nor start
        // the next test.
        if (stopped) {
            return;
        }
        state = state.next();
        // Skips the download running states so the next completion handled is treated as upload
        // preparation.
        if (state == SpeedTestState.DL_STARTED || state == SpeedTestState.DL_RUNNING) {
            state = SpeedTestState.UL_PREPARING;
        }
        if (state == SpeedTestState.ALREADY_COMPLETED) {
            return;
        }

        // Reaching download preparation means the latency test has finished, so both the latency
        // and the download entries are checked against the current connection.
        if (state == SpeedTestState.DL_PREPARING) {
            updateReliability(SpeedMeasurementResult.SubTestType.LATENCY);
            updateReliability(SpeedMeasurementResult.SubTestType.DOWNLOAD);
        } else if (state == SpeedTestState.UL_PREPARING) {
            updateReliability(SpeedMeasurementResult.SubTestType.DOWNLOAD);
            updateReliability(SpeedMeasurementResult.SubTestType.UPLOAD);
        }

        if (!tests.isEmpty()) {
            // The finishing test's result object is passed on, so all sub-tests write into one
            // SpeedMeasurementResult.
            tests.remove(0).run(speedMeasurementResult);
            if (progressListener != null) {
                progressListener.onProgress(speedMeasurementResult, state);
            }
        } else {
            if (state != SpeedTestState.ALREADY_COMPLETED) {
                state = SpeedTestState.JUST_COMPLETED;
            }
            // The final check covers the upload phase after the last test finishes.
            updateReliability(SpeedMeasurementResult.SubTestType.UPLOAD);
            if (progressListener != null) {
                progressListener.onProgress(speedMeasurementResult, state);
            }
            // Checked again because a stop could be requested while the progress callback ran.
            if (!stopped) {
                onCompleted();
            }
        }
    }

    public void addCompletionListener(TestCompletionListener testCompletionListener) {
        completionListeners.add(testCompletionListener);
    }

    @Override
    public Saveable getSaveable() {
        return result;
    }

    @VisibleForTesting
    public void startUpload(long size, int threads) {
        UploadProviderFactory uploadProviderFactory = new UploadProviderFactory();
        UploadTest uploadTest = new UploadTest(size, threads, config, uploadProviderFactory);
        addTest(uploadTest);
    }

    @Override
    public void onTestProgress(SpeedMeasurementResult speedMeasurementResult) {
        if (stopped) {
            // Emptying the queue means nothing further is started even if a completion callback
            // still arrives.
            tests.clear();
            state = SpeedTestState.NOT_STARTED;
        } else {
            // Suppresses progress once the run is marked finished, so listeners see no progress
            // after the final report.
            if (state != SpeedTestState.JUST_COMPLETED) {
                if (progressListener != null) {
                    progressListener.onProgress(speedMeasurementResult, state);
                }
            }
        }
    }

    @Override
    public synchronized void onTestUpdated(SpeedMeasurementResult speedMeasurementResult) {
        // Each update advances the state twice: once before reporting and once after. The
        // preparing states are skipped before the report, so listeners see the state that follows
        // preparation.
        state = state.next();
        if (state == SpeedTestState.DL_PREPARING || state == SpeedTestState.UL_PREPARING) {
            state = state.next();
        }
        if (progressListener != null) {
            progressListener.onProgress(speedMeasurementResult, state);
        }
        state = state.next();
    }

    @Override
    public synchronized void onTestFailed(SpeedMeasurementResult speedMeasurementResult) {
        // fail marks the shared enum constant, so the failure flag is visible through every
        // reference to that state.
        state.fail();
        // For any state whose ordinal is not 2, the failure is handled like a completion and the
        // queue moves on. For ordinal 2, the whole measurement ends at once and the remaining
        // tests are dropped.
        if (state.ordinal() != 2) {
            if (progressListener != null) {
                progressListener.onProgress(speedMeasurementResult, state);
            }
            onTestCompleted(speedMeasurementResult);
        } else {
            if (progressListener != null) {
                progressListener.onProgress(speedMeasurementResult, state);
            }
            onCompleted();
            tests.clear();
            state = SpeedTestState.NOT_STARTED;
        }
    }

    @Override
    @NonNull
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.SPEED;
    }

    public final void onCompleted() {
        // Base-class finish notification comes first, then each completion listener in insertion
        // order.
        notifyFinished();
        for (TestCompletionListener testCompletionListener : completionListeners) {
            testCompletionListener.onCompleted();
        }
    }

    @VisibleForTesting
    public void startNextTest() {
        // Creates a new result from the current connection, so reliability checks compare against
        // the network at test start. Requires a non-empty queue, since remove(0) on an empty list
        // throws IndexOutOfBoundsException.
        result = new SpeedMeasurementResult(this.connectionInfo.getNetworkType(),
                this.connectionInfo.getNetworkSubtype());
        GenericTest nextTest = tests.remove(0);
        nextTest.run(result);
    }

    @Override
    public void perform(@NonNull MeasurementInstruction instruction) {
        // The returned result is discarded here and read later through getSaveable.
        runSpeedTest(instruction);
    }
}
