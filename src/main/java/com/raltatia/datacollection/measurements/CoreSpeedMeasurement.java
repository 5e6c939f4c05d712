/*
 * Runs one speed test alongside core, public IP and location sub-measurements, stores one row per
 * SIM in the speed table, and can chain a follow-up test. perform starts the three
 * sub-measurements with a copy of the instruction, then starts the speed test. When the speed test
 * completes, its listener saves through saveResults and buildResult, notifies completionListeners,
 * sends the table when the sending config covers this type, and then calls performScheduled or
 * markFinished. performScheduled starts a video test, a UDP test, a video test followed by UDP, or
 * nothing, as the config decides. The static running flag is shared by all instances; it is set
 * when perform starts and cleared when the speed test completes.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.configurations.SpeedTestConfig;
import com.raltatia.datacollection.configurations.VideoTestConfig;
import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurement;
import com.raltatia.datacollection.measurements.speedtest.TestCompletionListener;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.measurements.udptest.CoreUdpMeasurement;
import com.raltatia.datacollection.measurements.videotest.IntensiveDataOffTransferable;
import com.raltatia.datacollection.sending.SendSingleDatabase;
import com.raltatia.datacollection.sending.SendingConfig;
import com.raltatia.datacollection.telephony.ConnectionInfo;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.TelephonyUtilsFactory;
import com.raltatia.datacollection.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@Expose
public class CoreSpeedMeasurement extends IntensiveDataOffTransferable implements SingleMeasurement, HasRequiredListeners, HasDbTable {

    /**
     * Runtime settings
     */
    public static boolean running = false;

    /**
     * Notified in order after rows are saved; the copy-on-write list lets listeners be added or
     * removed while a notification loop iterates over its snapshot.
     */
    @NonNull
    public final transient List<TestCompletionListener> completionListeners = new CopyOnWriteArrayList<>();
    /**
     * Read only when perform builds the SpeedMeasurement, so it must be set before perform to take
     * effect.
     */
    public transient SpeedTestConfig speedTestConfig;
    /**
     * May be null; when set, perform hands it the three sub-measurement objects and passes it to
     * the SpeedMeasurement.
     */
    public transient SpeedTestProgressListener progressListener;

    /**
     * Null until a speed test completes with a non-null core result; with several SIMs it holds
     * the last one built.
     */
    public CoreSpeedMeasurementResult result;

    /**
     * Sub-measurements
     */
    public CoreMeasurement coreMeasurement;

    public LocationMeasurement locationMeasurement;

    @Nullable
    public SpeedMeasurement speedMeasurement;

    public PublicIpMeasurement publicIpMeasurement;

    /**
     * Assigns the shared flag and returns the same value it was given.
     */
    public static boolean setRunning(boolean running) {
        CoreSpeedMeasurement.running = running;
        return running;
    }

    @Override
    public int getMaxDuration() {
        // Reads fields that perform assigns, so it only works after perform has created the
        // sub-measurements.
        return Math.max(coreMeasurement.getDelay(), speedMeasurement.getTimeout());
    }

    @NonNull
    @VisibleForTesting
    public CoreSpeedMeasurementResult buildResult(
        GenericMeasurementResult coreMeasurementData,
        LocationMeasurement locationMeasurement,
        SpeedMeasurement speedMeasurement,
        PublicIpMeasurement publicIpMeasurement
    ) {
        // The location is attached to the core data only when a fix exists and its latitude is
        // non-zero; a latitude of exactly 0 counts as no location.
        LocationMeasurementResult locationResult = (LocationMeasurementResult) locationMeasurement.getSaveable();
        if (locationResult != null && locationResult.getLocation() != null && locationResult.getLocation().getLatitude() != 0) {
            coreMeasurementData.putSubResult(LocationMeasurementResult.class, locationResult);
        }

        // Sub-results are keyed by class and addSaveable drops nulls, so a speed measurement
        // without a saveable gives a result holding only the core and public IP data.
        return new CoreSpeedMeasurementResult.Builder()
            .addSaveable(speedMeasurement.getSaveable())
            .addSaveable(coreMeasurementData)
            .addSaveable(publicIpMeasurement.getSaveable())
            .build();
    }

    @Override
    public void deleteRange(int from, int to) {
        SQLiteDatabase database = CoreSpeedDatabase.getInstance().getDatabase();
        // Both bounds are inclusive: from 5 to 7 deletes the rows with _id 5, 6 and 7.
        DbUtils.executeSql(database, "delete from " + getTableName() + " where _id>=" + from +
            " AND _id<=" + to
        );
        // VACUUM rebuilds the database file so the space freed by the deleted rows is given back.
        DbUtils.vacuum(database);
    }

    /**
     * Starts the follow-up video and/or UDP test once the speed test is done, as the config decides.
     *
     * @param manager the config source
     * @param label   - application specific label
     */
    public final void performScheduled(ConfigManager manager, final String label) {
        if (manager.isVideoTestEnabled()) { // decide if starting video or udp, if needed
            Measurement testToStart = null;
            final VideoTestConfig videoConfig = manager.getVideoTestConfig();
            final String videoKey = videoConfig.getVideoKey();
            // Takes the first measurement class whose configured key equals the video key; if none
            // matches, testToStart stays null, the chain ends in markFinished and no UDP test
            // follows.
            for (Map.Entry<MeasurementManager.MeasurementClass, String> entry : ConfigManager.measurementKeys.entrySet()) {
                if (entry.getValue().equals(videoKey)) {
                    testToStart = entry.getKey();
                    break;
                }
            }

            startVideoMeasurement(testToStart, videoConfig, label);
            // UDP is chained only when a video class was found; its finish callback starts UDP,
            // and the UDP finish then calls markFinished.
            if (manager.isUdpTestEnabled() && testToStart != null) {
                // start UDP when video measurement completed
                ((MeasurementManager.MeasurementClass) testToStart).addFinishCallback(new OnFinishListener() {
                    @Override
                    public void onFinish() {
                        startUdpMeasurement("udp_after_video");
                    }
                });
            }
        } else if (manager.isUdpTestEnabled()) {
            // With no video test, UDP starts directly and its finish ends this measurement.
            startUdpMeasurement("udp_after_speed");
        } else {
            markFinished();
        }
    }

    @VisibleForTesting
    public void performVideo(@NonNull Measurement measurement, @NonNull VideoTestConfig config, String label) {
        // Carries the chosen measurement's type and the video config; applyTestType then sets the
        // label from the speed run's label.
        final VideoMeasurementInstruction instruction =
            new VideoMeasurementInstruction(measurement.getType(), null, true, config);
        applyTestType(label, instruction);
        measurement.perform(instruction);
    }

    /**
     * Responsible for determining the resulting
     * test type based on arguments and updating the label inside the instruction
     *
     * @param testType    used to pick the label of the video test
     * @param instruction the instruction to get the test type assigned
     */
    @VisibleForTesting
    public void applyTestType(@NonNull String testType,
                       @NonNull VideoMeasurementInstruction instruction) {

        // Null or empty input leaves the instruction's label unchanged.
        if (instruction == null || testType == null || testType.isEmpty()) {
            return;
        }

        // For example "speeds_wifi" becomes "video_wifi", while "speeds" and any unrecognised
        // label become "video".
        switch (testType) {
            case "manual":
                instruction.setLabel("video");
                break;
            case "speeds_oneshot":
                instruction.setLabel("video_oneshot");
                break;
            case "speeds_wifi":
                instruction.setLabel("video_wifi");
                break;
            case "speeds": // same label as the default
            default:
                instruction.setLabel("video");
                break;
        }
    }

    @VisibleForTesting
    public void saveResults(Map<TelephonyManager, Saveable> coreResults,
                     MeasurementInstruction instruction, LocationMeasurement locationMeasurement,
                     SpeedMeasurement speedMeasurement, PublicIpMeasurement publicIpMeasurement) {
        // One row per SIM entry, skipping null entries; result is overwritten on each pass, so two
        // SIMs give two rows and result keeps the one the map yields last.
        for (Saveable s : coreResults.values()) {
            if (s == null) continue;

            final GenericMeasurementResult coreResult = (GenericMeasurementResult) s;
            coreResult.setName(instruction.getLabel());

            result = buildResult(coreResult, locationMeasurement, speedMeasurement, publicIpMeasurement);

            // The original instruction's flag decides whether rows are written, not the flag on
            // the copy given to the sub-measurements.
            if (instruction.isEnabled()) {
                CoreSpeedDatabase.getInstance()
                    .saveResult(result);
            }
        }
    }

    @VisibleForTesting
    public boolean isVideoTest(Measurement measurement) {
        // Only these four video classes get a network check before they start; other types start
        // without one.
        return measurement != null && (
            measurement.getType() == MeasurementManager.MeasurementClass.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST
                ||
                measurement.getType() == MeasurementManager.MeasurementClass.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST
                ||
                measurement.getType() == MeasurementManager.MeasurementClass.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST
                ||
                measurement.getType() == MeasurementManager.MeasurementClass.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST);
    }

    @Override
    public Saveable getSaveable() {
        return result;
    }

    @Override
    public Database getDatabase() {
        return CoreSpeedDatabase.getInstance();
    }

    @NonNull
    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        // Reports the listeners that a fresh CoreMeasurement requires; CoreMeasurement is the
        // class perform runs as the core sub-measurement.
        return new CoreMeasurement().getRequiredListeners();
    }

    @VisibleForTesting
    public void startVideoMeasurement(
        Measurement measurement,
        final VideoTestConfig config,
        final String label
    ) {
        if (measurement != null) {
            // A video test with no network, or a null measurement, finishes this measurement at
            // once without starting anything.
            if (isVideoTest(measurement) && !hasNetwork()) {
                markFinished();
            } else {
                performVideo(measurement, config, label);
            }
        } else {
            markFinished();
        }
    }

    @VisibleForTesting
    public boolean hasNetwork() {
        // Public and non-final, so a subclass can override the network check used by
        // startVideoMeasurement.
        return Utils.isNetworkAvailable(RaltaTiaNdcSdk.context);
    }

    public final void startUdpMeasurement(@NonNull String label) {
        final CoreUdpMeasurement measurement = new CoreUdpMeasurement();

        // Always runs as CORE_X_UDP with the enabled flag on; the label records what the UDP test
        // followed.
        measurement.perform(new MeasurementInstruction(label, MeasurementManager.MeasurementClass.CORE_X_UDP, true));
        // In both chained paths, this measurement finishes when the UDP test finishes.
        measurement.addOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                markFinished();
            }
        });
    }

    @Override
    public Cursor getRecentRows() {
        // Returns the newest 1000 rows, highest _id first; the caller owns the cursor and must
        // close it.
        return CoreSpeedDatabase.getInstance()
            .getDatabase().rawQuery("select * from speed order by _id desc limit 1000", null);
    }

    @NonNull
    @Override
    public String getTableName() {
        return "speed";
    }

    @NonNull
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return MeasurementManager.MeasurementClass.CORE_X_SPEED;
    }

    @Expose
    @Override
    public void perform(@NonNull final MeasurementInstruction instruction) {
        // During a run, non-manual requests return silently; a manual request sets the static stop
        // flag on SpeedMeasurement and then starts a new run.
        if (running) {
            if (!instruction.getLabel().equals("manual")) {
                return;
            } else {
                SpeedMeasurement.stopRequested = true;
            }
        }
        markStarted();

        // Set before any sub-measurement starts, so a non-manual perform arriving meanwhile
        // returns early.
        setRunning(true);
        // The sub-measurements get a copy with the enabled flag off, while the original keeps its
        // flag for saveResults.
        final MeasurementInstruction quiet = new MeasurementInstruction(instruction);
        quiet.setEnabled(false);
        coreMeasurement = new CoreMeasurement();
        coreMeasurement.perform(quiet);

        publicIpMeasurement = new PublicIpMeasurement();
        publicIpMeasurement.perform(quiet);

        locationMeasurement = new LocationMeasurement();
        locationMeasurement.perform(quiet);

        // Stores the current time through setDurationMs just before the speed test is built.
        instruction.setDurationMs(System.currentTimeMillis());

        // The listener receives the sub-measurement objects as soon as they start, so their
        // results may not be ready yet.
        if (progressListener != null) {
            progressListener.onCoreMeasurement(coreMeasurement);
            progressListener.onLocationMeasurement(locationMeasurement);
            progressListener.onPublicIpMeasurement(publicIpMeasurement);
        }

        speedMeasurement = new SpeedMeasurement(
            progressListener,
            new ConnectionInfo(RaltaTiaNdcSdk.context, TelephonyUtilsFactory.InstanceHolder.instance),
            speedTestConfig);
        // Clears running first, so a new perform is accepted even while this listener is still
        // saving, notifying and sending.
        speedMeasurement.addCompletionListener(new TestCompletionListener() {
            @Override
            public void onComplete() {
                setRunning(false);
                final Map<TelephonyManager, Saveable> coreResults = coreMeasurement.getSaveablesBySim();

                saveResults(coreResults, instruction, locationMeasurement, speedMeasurement, publicIpMeasurement);

                for (TestCompletionListener listener : completionListeners) {
                    listener.onComplete();
                }

                final ConfigManager manager = ConfigManager.getInstance();
                final Config config = manager.getConfig();

                SendingConfig sendingConfig = SendingConfig.getInstance(config);
                // The table is sent immediately only when the sending config lists this type; rows
                // are saved either way.
                if (sendingConfig.isCoreXMeasurement(getType())) {
                    SendSingleDatabase.withExceptionsHandler(Exceptions.fromPreferences(PreferenceManager.InstanceHolder.instance))
                        .sendTable(getType(),
                            CoreSpeedMeasurement.this, (MeasurementDb) getDatabase(), SendSingleDatabase.SendSchedule.IMMEDIATE,
                            config);
                }

                // When keepAlive is set, markFinished is left to the follow-up chain, so finish is
                // reported after any video or UDP test ends.
                if (instruction.isKeepAlive()) {
                    performScheduled(manager, instruction.getLabel());
                } else {
                    markFinished();
                }
            }
        });

        speedMeasurement.perform(instruction);
    }
}
