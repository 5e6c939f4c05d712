package com.raltatia.datacollection.sending;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.raltatia.datacollection.RaltaTiaNdcSdk;
import com.raltatia.datacollection.configurations.Config;
import com.raltatia.datacollection.exceptions.ExceptionsInterface;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.schedules.ScheduleManager;
import com.raltatia.datacollection.utils.PreferenceManager;
import com.raltatia.datacollection.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.HttpUrl;

/**
 * Checks whether the sending criteria are satisfied. It also reads and adapts
 * to user's sending preference settings.
 */
public class SendingConfig {

    public Config config;
    public final List<ScheduleManager.Event> events = new ArrayList<>();
    @VisibleForTesting public UserConfig userConfig;
    public static long lastSendTime;
    public static long lastStandardSendTime;

    public static SendingConfig getInstance(Config configIn) {
        SendingConfig sendingConfig = InstanceHolder.instance;
        sendingConfig.setConfig(configIn);
        return sendingConfig;
    }

    public SendingConfig() {
        // Events required by default before sending
        events.add(ScheduleManager.Event.WIFI_CONNECTED);
        events.add(ScheduleManager.Event.POWER_CONNECTED);
        this.userConfig = new UserConfig();
    }

    /** Create a request url using the endpoint and the measurement path */
    public @NonNull String buildUrl(@NonNull ExceptionsInterface exceptionsConfig,
            @NonNull MeasurementManager.MeasurementClass measurementType) {
        HttpUrl baseUrl = HttpUrl.parse(exceptionsConfig.getEndpoint());

        HttpUrl.Builder builder = baseUrl.newBuilder();

        // Path segments are appended to the endpoint's path, giving
        // endpoint/android/v3/<measurement path>.
        builder.addEncodedPathSegments("android/v3");
        builder.addEncodedPathSegments(getMeasurementPath(measurementType));
        return builder.toString();
    }

    /** Use measurement type to lookup the path for the endpoint */
    public @NonNull String getMeasurementPath(
            @NonNull MeasurementManager.MeasurementClass measurementType) {
        switch (measurementType) {
            case DAILY:
                return "daily";
            case CORE:
                return "core";
            case CORE_X_REPORT:
                return "report";
            case CORE_X_SPEED:
                return "speed";
            case CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST:
            case CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST:
            case CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST:
            case CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST:
                return "video";
            case CORE_X_UDP:
                return "udp";
            default:
                // Types with no mapping add an empty segment, so the URL ends at android/v3.
                return "";
        }
    }

    public void setConfig(Config configIn) {
        this.config = configIn;
    }

    @VisibleForTesting
    public void adjustEvents(List<ScheduleManager.Event> events, long lastSendTime, long minDelay,
            long maxDelay, long now, int preferenceValue) {
        int timeCount = events.size();
        // Each required event gets an equal share of the window between minDelay and maxDelay.
        // Example: min 2h, max 8h, two events gives a 3h gap, so the last event is dropped after
        // 5h and the first after 8h.
        long timeGap = timeCount > 0 ? (maxDelay - minDelay) / timeCount : 0;
        for (int i = 1; i <= timeCount; i++) {
            // Removal is always from the end of the list, so later entries are dropped first as
            // time passes. isSendDue passes a copy of the shared field, so each check starts again
            // from all the required events.
            if (now > lastSendTime + minDelay + timeGap * i) {
                events.remove(events.size() - 1);
            }
        }

        // Event.WIFI_CONNECTED is required when the preference value is 0 and dropped when it is 1.
        if (preferenceValue == 0 && !events.contains(ScheduleManager.Event.WIFI_CONNECTED)) {
            events.add(ScheduleManager.Event.WIFI_CONNECTED);
        } else if (preferenceValue == 1 && events.contains(ScheduleManager.Event.WIFI_CONNECTED)) {
            events.remove(ScheduleManager.Event.WIFI_CONNECTED);
        }
    }

    public synchronized boolean shouldSendNow() {
        if (Utils.isSendingDisabled()) {
            return false;
        }
        // Zero means the value is not cached yet, so it is read once from the database and kept in
        // the static field.
        if (lastStandardSendTime == 0) {
            lastStandardSendTime = SendingDatabase.getInstance()
                    .getLastSendTime(SendSingleDatabase.SendSchedule.STANDARD);
        }
        // Regardless of the delay config, a standard send never happens within one hour of the
        // last recorded standard send.
        final long TIME_INTERVAL = 60 * 60 * 1000L;
        if (System.currentTimeMillis() < lastStandardSendTime + TIME_INTERVAL) {
            return false;
        }

        if (lastSendTime == 0) {
            lastSendTime = SendingDatabase.getInstance()
                    .getLastPartialSuccessTime(SendSingleDatabase.SendSchedule.STANDARD);
            Long debugSavedTime = lastSendTime;
            Long debugRightNow = lastSendTime;
        } else {
            Long debugBoot = lastSendTime;
        }
        // Still zero means no partial success was ever stored, so a start time comes from Utils
        // instead.
        if (lastSendTime == 0) {
            lastSendTime = Utils.getInitialSendTime(RaltaTiaNdcSdk.context);
        } else if (lastSendTime > System.currentTimeMillis()) {
            SendingDatabase.getInstance()
                    .updateLastPartialSuccess(SendSingleDatabase.SendSchedule.STANDARD);
            lastSendTime = System.currentTimeMillis();
        }

        boolean isDue =
                isSendDue(lastSendTime, config.getMinSendDelay(), config.getMaxSendDelay());
        if (isDue) {
            // While the timer is pending, lastSendTime holds now, so calls during the next 10
            // seconds see a fresh send and return false.
            lastSendTime = System.currentTimeMillis();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // After 10 seconds the cached value is cleared, so the next call reloads it
                    // from the database.
                    lastSendTime = 0;
                    timer.cancel();
                }
            }, 10000);
        }
        return isDue;
    }

    /**
     * Returns true if maxDelay has passed since lastSendTime, or if minDelay has passed and all
     * required events are satisfied. The user preference value decides whether wifi is required.
     */
    public boolean isSendDue(long lastSendTime, long minDelay, long maxDelay) {
        long now = System.currentTimeMillis();
        // minDelay is clamped to maxDelay, so the event window is never negative.
        minDelay = minDelay >= maxDelay ? maxDelay : minDelay;
        if (lastSendTime + minDelay > now) {
            return false;
        } else if (lastSendTime + maxDelay < now) {
            return true;
        }
        int preferenceValue = userConfig.getPreferenceValue();
        List<ScheduleManager.Event> requiredEvents = new ArrayList<>(events);
        adjustEvents(requiredEvents, lastSendTime, minDelay, maxDelay, now, preferenceValue);
        for (ScheduleManager.Event event : requiredEvents) {
            if (!isEventSatisfied(event)) {
                return false;
            }
        }
        return true;
    }

    /** Just a separate method in order to be able to mock it in Unit tests. */
    public @VisibleForTesting boolean isEventSatisfied(@NonNull ScheduleManager.Event event) {
        return new ScheduleManager().isEventActive(event.name());
    }

    public boolean isCoreXMeasurement(MeasurementManager.MeasurementClass measurementType) {
        return measurementType == MeasurementManager.MeasurementClass.CORE_X_SPEED
                || measurementType == MeasurementManager.MeasurementClass.CORE_X_REPORT
                || measurementType == MeasurementManager.MeasurementClass.CORE_X_UDP
                || measurementType == MeasurementManager.MeasurementClass.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST
                || measurementType == MeasurementManager.MeasurementClass.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST
                || measurementType == MeasurementManager.MeasurementClass.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST
                || measurementType == MeasurementManager.MeasurementClass.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST;
    }

    /**
     * The first time the user preference is checked, we load it from preference storage. After that
     * we keep until singleton dies.
     */
    public static class UserConfig {
        public int preferenceValue = -1;

        public int getPreferenceValue() {
            // Negative marks "not loaded", so storage is read only on first use. A stored negative
            // value would be re-read on every call.
            if (preferenceValue < 0) {
                preferenceValue = PreferenceManager.InstanceHolder.instance.getSendingPreference();
            }
            return preferenceValue;
        }

        public static final class InstanceHolder {
        }
    }

    public static final class InstanceHolder {
        public static final SendingConfig instance = new SendingConfig();
    }
}
