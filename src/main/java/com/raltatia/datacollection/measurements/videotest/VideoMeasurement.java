/*
 * Runs one video test and collects its outcome: perform wires this object in as the test's event
 * listener, applies the instruction's config and view listener, and starts the test with four
 * track indices. The test's events flow back through the VideoEventListener methods, each turned
 * into a Status for the optional VideoTestListener. When final measurement info arrives, its
 * fields are copied into the single VideoMeasurementResult, FINISHED is reported, and then every
 * registered completion listener is called. The same result object is handed to status and
 * progress listeners throughout and is what getSaveable returns.
 */
package com.raltatia.datacollection.measurements.videotest;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.configurations.ConfigManager;
import com.raltatia.datacollection.configurations.VideoTestConfig;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.VideoMeasurementInstruction;
import com.raltatia.datacollection.measurements.base.TimeFixedLocation;
import com.raltatia.datacollection.measurements.speedtest.TestCompletionListener;
import com.raltatia.datacollection.measurements.templates.Cancellable;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoMeasurement implements SingleMeasurement, VideoEventListener, Cancellable {

    /**
     * Registration and iteration both lock this list; being copy-on-write, a listener added from
     * inside a completion callback is not called in that same pass.
     */
    @NonNull
    public final List<TestCompletionListener> completionListeners = new CopyOnWriteArrayList<>();
    public final VideoTest test;
    @Nullable
    public final transient VideoTestListener listener;
    @NonNull
    public final VideoMeasurementResult result;

    public VideoMeasurement(VideoTest test, @Nullable VideoTestListener listener) {
        this.test = test;
        this.listener = listener;
        this.result = new VideoMeasurementResult();
    }

    /**
     * A fixed value, not read from the instruction or config.
     */
    @Override
    public int getTimeout() {
        return 2500;
    }

    @Override
    public Saveable getSaveable() {
        return result;
    }

    @Override
    public void onTimeUpdate(long elapsedTime) {
        Extra.CURRENT_TIME.setValue(elapsedTime);
        if (listener != null) {
            // Progress reports pass the live result, which holds the copied measurement values
            // only after onMeasurementInfo.
            listener.onProgress(result, elapsedTime);
        }
    }

    public void setLocation(TimeFixedLocation timeFixedLocation) {
        result.setLatitude(timeFixedLocation.getLatitude());
        result.setLongitude(timeFixedLocation.getLongitude());
    }

    public void addCompletionListener(TestCompletionListener completionListener) {
        synchronized (completionListeners) {
            // Null is ignored and duplicates are dropped by equals, so a listener is called once
            // per completion however often it registers.
            if (completionListener != null && !completionListeners.contains(completionListener)) {
                completionListeners.add(completionListener);
            }
        }
    }

    @Override
    public void onStatus(Status status) {
        // Statuses with no dedicated callback here, such as PAUSED or SEEK_START, reach listeners
        // only through this method.
        notifyStatus(result, status);
    }

    @Override
    public void onGettingInformation() {
        notifyStatus(result, Status.GETTING_INFORMATION);
    }

    @Override
    public void onUrl(String url) {
        // The url is stored before PLAYER_PREPARING is sent, so listeners already see it in the
        // result.
        result.setVideoUrl(url);
        notifyStatus(result, Status.PLAYER_PREPARING);
    }

    @Override
    public void onPlayerReady() {
        notifyStatus(result, Status.PLAYER_READY);
    }

    @Override
    public void onStartBuffering() {
        notifyStatus(result, Status.START_BUFFERING);
    }

    @Override
    public void onStopBuffering() {
        notifyStatus(result, Status.STOP_BUFFERING);
    }

    @Override
    public void onStarted() {
        notifyStatus(result, Status.STARTED);
    }

    @Override
    public void onError() {
        notifyStatus(result, Status.ERROR);
    }

    @Override
    public void onInterrupted() {
        notifyStatus(result, Status.INTENTIONAL_INTERRUPTED);
    }

    public final void notifyStatus(VideoMeasurementResult result, Status status) {
        // With no listener every status is dropped; completion listeners are not affected.
        if (listener != null) listener.onStatusChanged(result, status);
    }

    @Override
    public void onMeasurementInfo(@NonNull VideoMeasurementInfo videoMeasurementInfo) {
        result.setVideoHost(videoMeasurementInfo.getVideoHost());
        result.setStartupDelay(videoMeasurementInfo.getStartupDelay());
        result.setPreparationDelay(videoMeasurementInfo.getPreparationDelay());
        result.setVideoIp(videoMeasurementInfo.getVideoIp());
        result.setBufferingCount(videoMeasurementInfo.getBufferingCount());
        result.setPlayedTime(videoMeasurementInfo.getPlayedTime());
        result.setVideoWidth(videoMeasurementInfo.getVideoWidth());
        result.setVideoHeight(videoMeasurementInfo.getVideoHeight());
        result.setBytesDownloaded(videoMeasurementInfo.getBytesDownloaded());
        result.setPlatform(videoMeasurementInfo.getPlatform());
        result.setRequestedQuality(videoMeasurementInfo.getRequestedQuality());
        result.setPlayerVersion(videoMeasurementInfo.getPlayerVersion());
        result.setStartTime(videoMeasurementInfo.getStartTime());
        result.setEndTime(videoMeasurementInfo.getEndTime());
        result.setTimeToFirstFrame(videoMeasurementInfo.getTimeToFirstFrame());
        result.setFrameRate(videoMeasurementInfo.getFrameRate());
        result.setRebufferingTime(videoMeasurementInfo.getRebufferingTime());
        result.setMimeType(videoMeasurementInfo.getMimeType());
        result.setResolution(videoMeasurementInfo.getResolution());
        result.setBitrate(videoMeasurementInfo.getBitrate());
        result.setCodec(videoMeasurementInfo.getCodec());
        result.setProfile(videoMeasurementInfo.getProfile());
        result.setErrorCode(videoMeasurementInfo.getErrorCode());

        // Derived values are copied only when calculated full info is attached; otherwise those
        // result fields keep what they had.
        VideoFullInfo fullInfo = videoMeasurementInfo.getFullInfo();
        if (fullInfo != null) {
            result.setStartupTime(fullInfo.getStartupTime());
            result.setDownloadRate(fullInfo.getDownloadRate());
            result.setRebufferingTimeSeconds(fullInfo.getRebufferingTimeSeconds());
            result.setResolutionType(fullInfo.getResolutionType());

            result.setCodecType(fullInfo.getCodecType());
            result.setProfileType(fullInfo.getProfileType());
        }

        result.setDroppedFrames(videoMeasurementInfo.getDroppedFrames());
        result.setNetworkType(videoMeasurementInfo.getNetworkType());
        result.setContentProvider(videoMeasurementInfo.getContentProvider());
        result.setTestId(videoMeasurementInfo.getTestId());

        // FINISHED is sent before completion listeners run, so status listeners see the filled
        // result first.
        notifyStatus(result, Status.FINISHED);
        notifyCompletion();
    }

    @Nullable
    @Override
    public MeasurementManager.MeasurementClass getType() {
        return null;
    }

    public void notifyCompletion() {
        synchronized (completionListeners) {
            // Listeners run synchronously on the caller's thread, one after another, while the
            // list lock is held.
            for (TestCompletionListener completionListener : completionListeners) {
                completionListener.onTestCompleted();
            }
        }
    }

    @Override
    public void perform(MeasurementInstruction measurementInstruction) {
        // The event listener is set before start, so events the test emits once started reach this
        // object; the cast below throws ClassCastException for any other instruction type.
        test.setEventListener(this);
        VideoMeasurementInstruction videoMeasurementInstruction = (VideoMeasurementInstruction) measurementInstruction;
        VideoViewListener viewListener = videoMeasurementInstruction.getViewListener();
        VideoTestConfig testConfig = videoMeasurementInstruction.getTestConfig();
        test.setConfig(testConfig);
        test.setViewListener(viewListener);
        int[] trackIndices = resolveConfigValues(videoMeasurementInstruction);
        test.start(trackIndices);
    }

    public int[] resolveConfigValues(VideoMeasurementInstruction videoMeasurementInstruction) {
        // The instruction's indices are used only when exactly four are given; null or any other
        // length, e.g. three, is replaced whole by the four indices from the current Config.
        int indexesCount = 4;
        int[] trackIdIndices = videoMeasurementInstruction.getTrackIndices();

        if ((trackIdIndices == null) || trackIdIndices.length != indexesCount) {
            trackIdIndices = new int[indexesCount];
            Config config = ConfigManager.getInstance().getConfig();
            trackIdIndices[0] = config.getFirstTrackIndex();
            trackIdIndices[1] = config.getSecondTrackIndex();
            trackIdIndices[2] = config.getThirdTrackIndex();
            trackIdIndices[3] = config.getFourthTrackIndex();
        }

        return trackIdIndices;
    }

    /**
     * Of these, the callbacks here emit GETTING_INFORMATION, PLAYER_PREPARING, PLAYER_READY,
     * START_BUFFERING, STOP_BUFFERING, STARTED, ERROR, INTENTIONAL_INTERRUPTED and FINISHED; the
     * rest arrive only through onStatus.
     */
    public enum Status {
        GETTING_INFORMATION,
        PLAYER_PREPARING,
        PLAYER_READY,
        FINISHED,
        STARTED,
        PAUSED,
        STOPPED,
        START_BUFFERING,
        STOP_BUFFERING,
        SEEK_START,
        SEEK_END,
        ERROR,
        CANCELLED,
        INTENTIONAL_INTERRUPTED,
        UNKNOWN,
        CUSTOM
    }

    public enum Extra {
        CURRENT_TIME(-1);

        Extra(long value) {
        }

        public final void setValue(long value) {
        }
    }
}
