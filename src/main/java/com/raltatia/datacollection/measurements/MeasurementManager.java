/*
 * Maps each measurement kind to the class that implements it and runs measurements through those
 * mappings. Each MeasurementClass constant builds its measurement by reflection on first use and
 * keeps that instance in its own fields, so every caller that reaches a constant shares the same
 * object and its state. The constant's progress, listener, result, required-listener and perform
 * calls first make sure the instance exists and then forward to it. When no instance can be made,
 * they fall back to a neutral answer or, for getSaveable, an exception. runInstruction hands a
 * complete instruction to RunMeasurementRunnable.
 */
package com.raltatia.datacollection.measurements;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.base.AppDataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.ApplicationStatusMeasurement;
import com.raltatia.datacollection.measurements.base.BatteryMeasurement;
import com.raltatia.datacollection.measurements.base.CallInOutMeasurement;
import com.raltatia.datacollection.measurements.base.CallParametersMeasurement;
import com.raltatia.datacollection.measurements.base.CellInfoMeasurement;
import com.raltatia.datacollection.measurements.base.CellScanMeasurement;
import com.raltatia.datacollection.measurements.base.CurrentWifiMeasurement;
import com.raltatia.datacollection.measurements.base.DataUsageMeasurement;
import com.raltatia.datacollection.measurements.base.DeviceOnOffMeasurement;
import com.raltatia.datacollection.measurements.base.EsimMeasurement;
import com.raltatia.datacollection.measurements.base.FiveGMeasurement;
import com.raltatia.datacollection.measurements.base.HasRecentLocationMeasurement;
import com.raltatia.datacollection.measurements.base.HumidityMeasurement;
import com.raltatia.datacollection.measurements.base.IntensiveDataTransferMeasurement;
import com.raltatia.datacollection.measurements.base.LightMeasurement;
import com.raltatia.datacollection.measurements.base.LocationMeasurement;
import com.raltatia.datacollection.measurements.base.NetworkCapabilitiesMeasurement;
import com.raltatia.datacollection.measurements.base.PermissionMeasurement;
import com.raltatia.datacollection.measurements.base.PowerConnectedMeasurement;
import com.raltatia.datacollection.measurements.base.PressureMeasurement;
import com.raltatia.datacollection.measurements.base.ProximityMeasurement;
import com.raltatia.datacollection.measurements.base.PublicIpMeasurement;
import com.raltatia.datacollection.measurements.base.ScreenMeasurement;
import com.raltatia.datacollection.measurements.base.ServiceStateMeasurement;
import com.raltatia.datacollection.measurements.base.SignalStrengthMeasurement;
import com.raltatia.datacollection.measurements.base.SignificantMotionMeasurementStrategy;
import com.raltatia.datacollection.measurements.base.StepOccurredMeasurementStrat;
import com.raltatia.datacollection.measurements.base.SystemStatusMeasurement;
import com.raltatia.datacollection.measurements.base.TemperatureMeasurement;
import com.raltatia.datacollection.measurements.base.TimeMeasurement;
import com.raltatia.datacollection.measurements.base.WifiConnectedMeasurement;
import com.raltatia.datacollection.measurements.base.WifiOnOffMeasurement;
import com.raltatia.datacollection.measurements.continuous.ContinuousMonitor;
import com.raltatia.datacollection.measurements.speedtest.SpeedMeasurement;
import com.raltatia.datacollection.measurements.templates.HasRequiredListeners;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.measurements.templates.Saveable;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.measurements.udptest.CoreUdpMeasurement;
import com.raltatia.datacollection.measurements.udptest.UdpMeasurement;
import com.raltatia.datacollection.threading.RunMeasurementRunnable;

import java.util.HashSet;
import java.util.Set;

public class MeasurementManager {

    /**
     * Runs the instruction synchronously on the calling thread, because run() is called directly
     * rather than through a thread or executor, so the caller waits until the runnable returns. A
     * null instruction, or one whose getMeasurement() is null, is dropped silently with no error.
     */
    public void runInstruction(@Nullable MeasurementInstruction measurementInstruction) {

        if (measurementInstruction != null && measurementInstruction.getMeasurement() != null) {

            RunMeasurementRunnable measurementRunnable = new RunMeasurementRunnable(measurementInstruction);
            measurementRunnable.run();
        }
    }

    @Expose
    public enum MeasurementClass implements FinishListenable, SingleMeasurement, HasRequiredListeners {

        @Expose
        EMPTY(null),
        CORE(CoreMeasurement.class),
        CORE_X_REPORT(CoreReportMeasurement.class),
        CORE_X_SPEED(CoreSpeedMeasurement.class),
        CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST(CoreYoutubeExoPlayerVideoMeasurement.class),
        CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST(CoreRaltaTiaExoPlayerVideoMeasurement.class),
        CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST(CoreFacebookExoPlayerVideoMeasurement.class),
        CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST(CoreNetflixExoPlayerVideoMeasurement.class),
        CORE_X_UDP(CoreUdpMeasurement.class),
        UDP(UdpMeasurement.class),
        CALL_IN_OUT(CallInOutMeasurement.class),
        DAILY(null),
        TIME(TimeMeasurement.class),
        DATA_USAGE(DataUsageMeasurement.class),
        APP_DATA_USAGE(AppDataUsageMeasurement.class),
        SIGNAL_STRENGTH(SignalStrengthMeasurement.class),
        CURRENT_CELL_LOC(CellInfoMeasurement.class),
        CURRENT_WIFI(CurrentWifiMeasurement.class),
        PRESSURE(PressureMeasurement.class),
        LIGHT(LightMeasurement.class),
        SIGNIFICANT_MOTION(SignificantMotionMeasurementStrategy.class),
        STEP_OCCURRED(StepOccurredMeasurementStrat.class),
        SCREEN_ON_OFF(ScreenMeasurement.class),
        LOCATION(LocationMeasurement.class),
        WIFI_ON_OFF(WifiOnOffMeasurement.class),
        WIFI_CONNECTED(WifiConnectedMeasurement.class),
        SERVICE_STATE(ServiceStateMeasurement.class),
        CALL_PARAMETERS(CallParametersMeasurement.class),
        HUMIDITY(HumidityMeasurement.class),
        PERMISSION_MEASUREMENT(PermissionMeasurement.class),
        TEMPERATURE(TemperatureMeasurement.class),
        BATTERY(BatteryMeasurement.class),
        CHECK_INTENSIVE_DATA_TRANSFER(IntensiveDataTransferMeasurement.class),
        @Expose
        SPEED(SpeedMeasurement.class),
        DEVICE_ON_OFF(DeviceOnOffMeasurement.class),
        CHECK_HAS_RECENT_LOCATION(HasRecentLocationMeasurement.class),
        CHECK_BATTERY_LEVEL(BatteryMeasurement.class),
        POWER_ON_OFF(PowerConnectedMeasurement.class),
        SYSTEM_STATUS(SystemStatusMeasurement.class),
        APPLICATION_STATUS(ApplicationStatusMeasurement.class),
        ESIM_STATUS(EsimMeasurement.class),
        CELL_SCAN(CellScanMeasurement.class),
        PUBLIC_IP(PublicIpMeasurement.class),
        PROXIMITY(ProximityMeasurement.class),
        FIVE_G_FIELDS(FiveGMeasurement.class),
        NETWORK_CAPABILITIES(NetworkCapabilitiesMeasurement.class);

        public final Class<? extends Measurement> measurementType;

        /**
         * Both fields are public and mutable, and ensureInstantiated fills them only while
         * measurementInstance is null. Clearing it makes the next call build a fresh object, while
         * replacing it directly leaves finishListenable pointing at the previous value.
         */
        public Measurement measurementInstance;
        public FinishListenable finishListenable;

        MeasurementClass(Class<? extends Measurement> measurementType) {
            this.measurementType = measurementType;
        }

        @Override
        public int getProgress() {
            ensureInstantiated();

            if (measurementInstance != null) {
                return measurementInstance.getProgress();
            }
            return 0;
        }

        @Override
        public void addFinishListener(OnFinishListener onFinishListener) {
            ensureInstantiated();

            if (finishListenable != null) {
                finishListenable.addFinishListener(onFinishListener);
            }
        }

        @Nullable
        @Override
        public Saveable getSaveable() {
            ensureInstantiated();
            // A null instance, as for EMPTY or DAILY, also fails the instanceof test, so those
            // constants reach the exception instead of returning null.
            if (measurementInstance instanceof SingleMeasurement) {
                return ((SingleMeasurement) measurementInstance).getSaveable();
            }
            throw new IllegalStateException("We've tried to receive a single result " +
                    "for something that does not have one (perhaps it is a ScanMeasurement)");

        }

        @Override
        public void addFinishCallback(OnFinishListener onFinishListener) {
            ensureInstantiated();

            if (finishListenable != null) {
                finishListenable.addFinishCallback(onFinishListener);
            }
        }

        /**
         * Lazily creates the measurement instance for this type through its no-argument constructor
         */
        public final void ensureInstantiated() {
            try {
                // Creation happens only while the field is null. The new object is then cast to
                // FinishListenable, so every listed measurement class must implement that
                // interface or the cast throws a ClassCastException that is not caught here.
                // Class.newInstance needs an accessible no-argument constructor on a concrete
                // class.
                if (measurementInstance == null && measurementType != null) {
                    measurementInstance = measurementType.newInstance();
                    finishListenable = (FinishListenable) measurementInstance;
                }
            } catch (InstantiationException e) {
                throw new IllegalStateException("Could not retrieve measurement");
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(new StringBuilder()
                        .append("Have you made the constructor for this measurement private? ")
                        .append(measurementType.getCanonicalName()).append(" ex: ").append(e.getLocalizedMessage())
                        .toString());
            }
        }

        @Override
        @NonNull
        public Set<ContinuousMonitor> getRequiredListeners() {
            ensureInstantiated();

            // Measurements that declare no required monitors get a new empty HashSet on every
            // call, so adding to that result does not affect later calls.
            if (measurementInstance instanceof HasRequiredListeners) {
                return ((HasRequiredListeners) measurementInstance).getRequiredListeners();
            }
            return new HashSet<>();
        }

        /**
         * Returns the raw configured class without creating anything; it is null for EMPTY and
         * DAILY.
         */
        public Class getMeasurementClass() {
            return measurementType;
        }

        @Expose
        public Measurement getMeasurement() {
            ensureInstantiated();
            return measurementInstance;
        }

        @Override
        @NonNull
        public MeasurementClass getType() {
            return this;
        }

        @Override
        public void perform(MeasurementInstruction measurementInstruction) {
            ensureInstantiated();

            if (measurementInstance != null) {
                measurementInstance.perform(measurementInstruction);
            }
        }
    }

}
