/*
 * Runs a video test alongside core, public IP and location sub-measurements and stores one row per
 * SIM in the video table. performVideo starts the three sub-measurements with a copy of the
 * instruction whose enabled flag is off, counts their finishes on a latch of three, and passes the
 * location to the video measurement when it arrives. When the video test completes, the internal
 * listener waits on the latch for up to getMaxDuration seconds. It then builds and saves a row per
 * SIM, sends the table when configured, notifies completionListeners, clears running and calls
 * markFinished. perform turns any instruction into a video instruction and calls performVideo
 * without an extra listener.
 */
package com.raltatia.datacollection.measurements;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.exceptions.Exceptions;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurementResult;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.base.TimeFixedLocation;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.speedtest.TestCompletionListener;
import com.raltatia.datacollection.measurements.templates.Cancellable;
import com.raltatia.datacollection.measurements.templates.HasDbTable;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.MeasurementDb;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.measurements.videotest.IntensiveDataOffTransferable;
import com.raltatia.datacollection.measurements.videotest.VideoMeasurement;
import com.raltatia.datacollection.measurements.videotest.VideoTest;
import com.raltatia.datacollection.sending.SendSingleDatabase;
import com.raltatia.datacollection.sending.SendingConfig;
import com.raltatia.datacollection.utils.Database;
import com.raltatia.datacollection.utils.DbUtils;
import com.raltatia.datacollection.utils.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Expose
public class CoreVideoMeasurement extends IntensiveDataOffTransferable implements SingleMeasurement, HasRequiredListeners, HasDbTable, Cancellable {

    /**
     * Static, so one flag covers all instances; performVideo returns without starting while it is
     * set, and the completion listener clears it.
     */
    public static AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Notified after all rows are saved and sent, and before markFinished.
     */
    @NonNull
    public final List<TestCompletionListener> completionListeners = new CopyOnWriteArrayList<>();
    /**
     * Holds the internal completion listener from the latest performVideo call, registered on that
     * call's video measurement.
     */
    public transient TestCompletionListener completionListener;

    public CoreVideoMeasurementResult result;

    public VideoMeasurement videoMeasurement;

    public VideoTest videoTest;

    public CoreMeasurement coreMeasurement;

    public LocationMeasurement locationMeasurement;

    public PublicIpMeasurement publicIpMeasurement;

    @Override
    public int getMaxDuration() {
        // Reads fields set in performVideo, so it only works after that call; the completion
        // listener uses it as the latch timeout in seconds.
        return Math.max(coreMeasurement.getDelay(), videoMeasurement.getTimeout());
    }

    @Override
    public void deleteRange(int from, int to) {
        SQLiteDatabase database = CoreVideoDatabase.getInstance().getDatabase();

        // The _id range is inclusive: 10 to 12 removes three rows, then the file is vacuumed.
        DbUtils.executeSql(database, "delete from " + getTableName() + " where _id >= " + from +
                " AND _id <= " + to
        );
        DbUtils.vacuum(database);
    }

    /**
     * @param instruction the video instruction; nothing is done when null
     * @param listener optional extra completion listener
     */
    public void performVideo(VideoMeasurementInstruction instruction, TestCompletionListener listener) {
        if (instruction == null) {
            return;
        }

        if (running.get()) { // already running, do not allow at once
            return;
        }
        markStarted();

        // spawns some parallel measurements
        final MeasurementInstruction quiet = new MeasurementInstruction(instruction);
        quiet.setEnabled(false);

        // One count per sub-measurement (core, public IP, location), so the wait ends when all
        // three have finished or the timeout passes.
        final CountDownLatch latch = new CountDownLatch(3);

        instruction.setDurationMs(System.currentTimeMillis());

        videoMeasurement = new VideoMeasurement(videoTest, instruction.getVideoTestListener());

        coreMeasurement = new CoreMeasurement();
        coreMeasurement.perform(quiet);
        coreMeasurement.addOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {

                // Each listener removes itself when it fires, so through this listener each
                // sub-measurement counts the latch down at most once.
                coreMeasurement.removeOnFinishListener(this);
                latch.countDown();
            }
        });

        publicIpMeasurement = new PublicIpMeasurement();
        publicIpMeasurement.perform(quiet);
        publicIpMeasurement.addOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {

                publicIpMeasurement.removeOnFinishListener(this);
                latch.countDown();
            }
        });

        locationMeasurement = new LocationMeasurement();
        locationMeasurement.perform(quiet);
        locationMeasurement.addOnFinishListener(new OnFinishListener() {
            @Override
            public void onFinish() {
                locationMeasurement.removeOnFinishListener(this);
                latch.countDown();
                final LocationMeasurementResult res = (LocationMeasurementResult) locationMeasurement.getSaveable();
                TimeFixedLocation location = res.getLocation();
                // The video measurement receives the fix as soon as the location sub-measurement
                // finishes, without waiting on the latch.
                videoMeasurement.setLocation(location);
            }
        });

        // happens once video measurement completed
        completionListener = new TestCompletionListener() {
            @Override
            public void onComplete() {

                try {
                    // The await result is not checked, so after a timeout or an interrupt, saving
                    // goes on with whatever sub-results exist.
                    latch.await(getMaxDuration(), TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }

                CoreVideoMeasurement self = CoreVideoMeasurement.this;
                final Map<TelephonyManager, Saveable> coreResults = self.coreMeasurement.getSaveablesBySim();

                // With two SIMs, two rows are saved and the send step runs twice, and result keeps
                // the last one built.
                for (Saveable s : coreResults.values()) {
                    final GenericMeasurementResult coreResult = (GenericMeasurementResult) s;
                    if (coreResult != null) {
                        coreResult.setName(instruction.getLabel());

                        // The location measurement may have no result yet, for example when the
                        // wait timed out; the row is then saved without a location.
                        final LocationMeasurementResult locResult = (LocationMeasurementResult) locationMeasurement.getSaveable();
                        final TimeFixedLocation locationTFL = locResult != null ? locResult.getLocation() : null;

                        if (locationTFL != null && locationTFL.getLatitude() != 0) {
                            coreResult.putSubResult(LocationMeasurementResult.class, locResult);
                        }
                    }

                    // Combines the video, core and public IP results; the core entry is this SIM's
                    // value and may be null.
                    self.result = new CoreVideoMeasurementResult.Builder()
                            .addSubResult(self.videoMeasurement.getSaveable())
                            .addSubResult(coreResult)
                            .addSubResult(self.publicIpMeasurement.getSaveable())
                            .build();

                    // Saving and sending both depend on the original instruction's flag, not on
                    // the copy given to the sub-measurements.
                    if (instruction.isEnabled()) {
                        CoreVideoDatabase.getInstance()
                                .save(self.result);
                        final Config config = ConfigManager.getInstance().getConfig();

                        SendingConfig sendingConfig = SendingConfig.getInstance(config);
                        // Sends with the immediate schedule, and only when the sending config
                        // includes this type.
                        if (sendingConfig.isCoreXMeasurement(CoreVideoMeasurement.this.getType())) {
                            SendSingleDatabase.withExceptionsHandler(Exceptions.fromPreferences(PreferenceManager.InstanceHolder.instance))
                                    .sendTable(CoreVideoMeasurement.this.getType(),
                                    self, (MeasurementDb) getDatabase(), SendSingleDatabase.SendSchedule.IMMEDIATE,
                                    config);
                        }
                    }
                }
                // Listeners are notified first, then running is cleared, then finish is marked.
                notifyCompletionListeners();
                running.set(false);
                markFinished(); // mark finished only when video measurement finished
            }
        };
        // The internal listener is added first; an optional caller listener is registered on the
        // same video measurement.
        videoMeasurement.addCompletionListener(completionListener);

        if (listener != null) {
            videoMeasurement.addCompletionListener(listener);
        }

        videoMeasurement.perform(instruction);
    }

    @Override
    public Saveable getSaveable() {
        return result;
    }

    @Override
    public Database getDatabase() {
        return CoreVideoDatabase.getInstance();
    }

    @NonNull
    @Override
    public Set<ContinuousMonitor> getRequiredListeners() {
        return new CoreMeasurement().getRequiredListeners();
    }

    @Nullable
    @Override
    public MeasurementManager.MeasurementClass getType() {
        // Always returns CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST; this is the type the send step checks
        // against the sending config.
        return MeasurementManager.MeasurementClass.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST;
    }

    @Override
    public Cursor getRecentRows() {
        // Returns the newest 1000 rows by descending _id; the caller must close the cursor.
        return CoreVideoDatabase.getInstance()
                .getDatabase().rawQuery("select * from video order by _id desc limit 1000", null);
    }

    @NonNull
    @Override
    public String getTableName() {
        return "video";
    }

    public void notifyCompletionListeners() {
        // Holds the list's lock while each listener runs, so listener work happens under that
        // lock.
        synchronized (completionListeners) {
            for (TestCompletionListener listener : completionListeners) {
                listener.onComplete();
            }
        }
    }

    /**
     * @param instruction a VideoMeasurementInstruction OR a plain MeasurementInstruction
     */
    @Expose
    @Override
    public void perform(@Nullable final MeasurementInstruction instruction) {
        final VideoMeasurementInstruction videoInstruction;
        // A VideoMeasurementInstruction is used as is; any other instruction is wrapped through
        // the VideoMeasurementInstruction copy constructor.
        if (instruction instanceof VideoMeasurementInstruction) {
            videoInstruction = (VideoMeasurementInstruction) instruction;
        } else {
            videoInstruction = new VideoMeasurementInstruction(instruction);
        }

        performVideo(videoInstruction, null);
    }
}
