/*
 * Routes monitor instructions to their handlers and answers whether an event currently holds.
 * schedule and unschedule pick a handler by the instruction's class: periodic and one-shot
 * instructions go to the PeriodicReceiver and OneShotReceiver instances, and any other instruction
 * arms or disarms its own monitor, which for an Event constant means looking up a monitor instance
 * from the constant's monitor class. Event constants are linked into opposite pairs that share one
 * measurement, set up in the enum's static block, and isEventActive runs that measurement to see
 * which side of the pair holds.
 */
package com.raltatia.datacollection.schedules;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.measurements.MeasurementInstruction;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.SingleMeasurement;
import com.raltatia.datacollection.schedules.monitors.BatteryLowReceiver;
import com.raltatia.datacollection.schedules.monitors.BatteryOkayReceiver;
import com.raltatia.datacollection.schedules.monitors.BootReceiver;
import com.raltatia.datacollection.schedules.monitors.HasLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferOffReceiver;
import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferOnReceiver;
import com.raltatia.datacollection.schedules.monitors.LacksLocationMonitor;
import com.raltatia.datacollection.schedules.monitors.PhoneCallEndedReceiver;
import com.raltatia.datacollection.schedules.monitors.PhoneCallStartedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.PowerDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOffReceiver;
import com.raltatia.datacollection.schedules.monitors.ScreenOnReceiver;
import com.raltatia.datacollection.schedules.monitors.ShutdownReceiver;
import com.raltatia.datacollection.schedules.monitors.SignificantLocationAndTimeChangeReceiver;
import com.raltatia.datacollection.schedules.monitors.SignificantMotionListener;
import com.raltatia.datacollection.schedules.monitors.WifiConnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiDisconnectedReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiOffReceiver;
import com.raltatia.datacollection.schedules.monitors.WifiOnReceiver;
import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

@Expose
public class ScheduleManager {

    /**
     * The subclass checks must come before the fallback: a time-based instruction's monitor is
     * Event.PERIODIC, whose disarm returns at once, so sending it to monitor.disarm would cancel
     * nothing. Other instructions need a non-null monitor, since it is called directly.
     */
    public void unschedule(@NonNull MonitorInstruction monitorInstruction) {
        EventMonitor monitor = monitorInstruction.monitor;
        if(monitorInstruction instanceof PeriodicMonitorInstruction) {
            PeriodicReceiver.getInstance().unschedule((PeriodicMonitorInstruction) monitorInstruction);
        } else if(monitorInstruction instanceof OneShotMonitorInstruction) {
            OneShotReceiver.getInstance().unschedule((OneShotMonitorInstruction) monitorInstruction);
        } else {
            monitor.disarm();
        }
    }

    /**
     * A null event counts as active and EMPTY never does. Otherwise the event's measurement runs
     * with an empty instruction, and the Event it yields is compared by identity. For example,
     * asking about SCREEN_OFF runs the SCREEN_ON_OFF measurement it shares with SCREEN_ON and is
     * true only if that yields SCREEN_OFF. Constants the static block gives no measurement, such
     * as SIGNIFICANT_MOTION, need one set before they are passed here.
     */
    public boolean isEventActive(@Nullable Event event) {
        if(event == null) {
            return true;
        } else if (event == Event.EMPTY) {
            return false;
        } else {
            final SingleMeasurement measurement = event.measurement;
            measurement.perform(MeasurementInstruction.getEmpty());
            final Event returnedEvent = measurement.getSaveable().ensureInstantiated();
            return returnedEvent == event;
        }
    }

    /**
     * valueOf needs the exact constant name: an unknown name throws IllegalArgumentException, and
     * null throws NullPointerException instead of reaching the null case of isEventActive.
     */
    public boolean isEventNameActive(String eventName) {
        return isEventActive(Event.valueOf(eventName));
    }

    /**
     * Uses the same class order as unschedule, so an instruction is removed by the same receiver
     * that scheduled it.
     */
    public void schedule(@NonNull MonitorInstruction monitorInstruction) {
        EventMonitor monitor = monitorInstruction.monitor;
        if (monitorInstruction instanceof PeriodicMonitorInstruction) {
            PeriodicReceiver.getInstance().schedule((TimeBasedMonitorInstruction) monitorInstruction);
        } else if(monitorInstruction instanceof OneShotMonitorInstruction) {
            OneShotReceiver.getInstance().schedule((OneShotMonitorInstruction) monitorInstruction);
        } else {
            monitor.arm();
        }
    }

    /**
     * Each constant has a monitor class, used only as a lookup key in resolveMonitor, plus an
     * optional shared measurement and an optional opposite event. EMPTY's monitor class is null.
     */
    @Expose
    public enum Event implements EventMonitor {
        @Expose
        EMPTY(null),

        ONE_SHOT(OneShotReceiver.class),
        PERIODIC(PeriodicReceiver.class),
        REFRESH_BASE_ROUTINES(RefreshBaseRoutines.class),

        SCREEN_ON(ScreenOnReceiver.class),
        SCREEN_OFF(ScreenOffReceiver.class),

        BATTERY_LOW(BatteryLowReceiver.class),
        BATTERY_OKAY(BatteryOkayReceiver.class),

        WIFI_ON(WifiOnReceiver.class),
        WIFI_OFF(WifiOffReceiver.class),

        WIFI_CONNECTED(WifiConnectedReceiver.class),
        WIFI_DISCONNECTED(WifiDisconnectedReceiver.class),

        CALL_STARTED(PhoneCallStartedReceiver.class),
        CALL_ENDED(PhoneCallEndedReceiver.class),

        SIGNIFICANT_MOTION(SignificantMotionListener.class),
        DEVICE_BOOT(BootReceiver.class),

        DEVICE_SHUTDOWN(ShutdownReceiver.class),

        HAS_RECENT_LOCATION(HasLocationMonitor.class),
        LACKS_RECENT_LOCATION(LacksLocationMonitor.class),

        POWER_CONNECTED(PowerConnectedReceiver.class),
        POWER_DISCONNECTED(PowerDisconnectedReceiver.class),

        SIGNIFICANT_LOCATION_AND_TIME_CHANGE(SignificantLocationAndTimeChangeReceiver.class),

        INTENSIVE_DATA_TRANSFER_OFF(IntensiveDataTransferOffReceiver.class),
        INTENSIVE_DATA_TRANSFER_ON(IntensiveDataTransferOnReceiver.class);

        /**
         * Shared by both constants of a pair through setMeasurement; null for constants the static
         * block leaves out.
         */
        public SingleMeasurement measurement;
        public final Class<? extends EventMonitor> monitorClass;
        @Nullable
        public EventMonitor monitor;
        /**
         * The opposite event, linked both ways by setComplement; null when the constant has none.
         */
        public Event complement;

        Event(Class<? extends EventMonitor> monitorClass) {
            this.monitorClass = monitorClass;
        }

        /**
         * The measurement is copied only to a complement that is already linked. A measurement set
         * before the pair is linked stays on this constant alone.
         */
        public final void setMeasurement(SingleMeasurement measurement) {
            this.measurement = measurement;
            if (complement != null) {
                complement.measurement = measurement;
            }
        }

        /**
         * Links both directions, so one call per pair is enough. Relinking a constant that already
         * has a partner updates only the two constants named, and the old partner still points
         * back to it.
         */
        public final void setComplement(@NonNull Event complement) {
            this.complement = complement;
            complement.complement = this;
        }

        static {
            // Pairs are linked before any measurement is set, because setMeasurement copies only
            // to an existing complement. For example, SCREEN_ON receives SCREEN_ON_OFF and,
            // already linked to SCREEN_OFF, passes it on. SIGNIFICANT_MOTION,
            // SIGNIFICANT_LOCATION_AND_TIME_CHANGE and the time-based constants get no measurement
            // here.
            SCREEN_ON.setComplement(SCREEN_OFF);
            BATTERY_LOW.setComplement(BATTERY_OKAY);
            WIFI_ON.setComplement(WIFI_OFF);
            DEVICE_BOOT.setComplement(DEVICE_SHUTDOWN);
            WIFI_CONNECTED.setComplement(WIFI_DISCONNECTED);
            CALL_STARTED.setComplement(CALL_ENDED);
            POWER_CONNECTED.setComplement(POWER_DISCONNECTED);
            HAS_RECENT_LOCATION.setComplement(LACKS_RECENT_LOCATION);
            INTENSIVE_DATA_TRANSFER_OFF.setComplement(INTENSIVE_DATA_TRANSFER_ON);

            SCREEN_ON.setMeasurement(MeasurementManager.MeasurementClass.SCREEN_ON_OFF);
            WIFI_ON.setMeasurement(MeasurementManager.MeasurementClass.WIFI_ON_OFF);
            WIFI_CONNECTED.setMeasurement(MeasurementManager.MeasurementClass.WIFI_CONNECTED);
            POWER_CONNECTED.setMeasurement(MeasurementManager.MeasurementClass.POWER_ON_OFF);
            DEVICE_BOOT.setMeasurement(MeasurementManager.MeasurementClass.DEVICE_ON_OFF);
            CALL_ENDED.setMeasurement(MeasurementManager.MeasurementClass.CALL_IN_OUT);
            HAS_RECENT_LOCATION.setMeasurement(MeasurementManager.MeasurementClass.CHECK_HAS_RECENT_LOCATION);
            BATTERY_LOW.setMeasurement(MeasurementManager.MeasurementClass.CHECK_BATTERY_LEVEL);
            INTENSIVE_DATA_TRANSFER_OFF.setMeasurement(MeasurementManager.MeasurementClass.CHECK_INTENSIVE_DATA_TRANSFER);
        }

        /**
         * The monitor is looked up again on every call. A null result, as for PERIODIC and
         * ONE_SHOT, makes arming a no-op.
         */
        @Override
        public void arm() {
            resolveMonitor();
            if (monitor == null) {
                return;
            }

            monitor.arm();
        }

        @Override
        public void disarm() {
            // Periodic work is cancelled through ScheduleManager.unschedule and PeriodicReceiver,
            // so PERIODIC returns before any lookup.
            if(this == PERIODIC) {
                return;
            }
            resolveMonitor();
            // ONE_SHOT has no monitor instance either.
            if (monitor == null) {
                return;
            }
            monitor.disarm();
        }

        /**
         * Compares the monitor class by identity and stores the instance that class exposes,
         * through getInstance or an InstanceHolder field. It returns true whenever it returns at
         * all, because an unknown class throws.
         */
        public final boolean resolveMonitor() {
            // ScreenOnReceiver is created here on first use and kept in its static field, so later
            // lookups reuse the same instance.
            if (monitorClass == ScreenOnReceiver.class) {
                if(ScreenOnReceiver.instance == null) {
                    ScreenOnReceiver.instance = new ScreenOnReceiver();
                }
                monitor = ScreenOnReceiver.instance;
            } else if (monitorClass == ScreenOffReceiver.class) {
                monitor = ScreenOffReceiver.getInstance();
            } else if (monitorClass == BootReceiver.class) {
                monitor = BootReceiver.getInstance();
            } else if (monitorClass == ShutdownReceiver.class) {
                monitor = ShutdownReceiver.getInstance();
            } else if (monitorClass == BatteryLowReceiver.class) {
                monitor = BatteryLowReceiver.getInstance();
            } else if (monitorClass == BatteryOkayReceiver.class) {
                monitor = BatteryOkayReceiver.getInstance();
            } else if (monitorClass == WifiOffReceiver.class) {
                monitor = WifiOffReceiver.InstanceHolder.instance;
            } else if (monitorClass == WifiOnReceiver.class) {
                monitor = WifiOnReceiver.InstanceHolder.instance;
            } else if (monitorClass == WifiDisconnectedReceiver.class) {
                monitor = WifiDisconnectedReceiver.getInstance();
            } else if (monitorClass == WifiConnectedReceiver.class) {
                monitor = WifiConnectedReceiver.getInstance();
            } else if (monitorClass == PhoneCallStartedReceiver.class) {
                monitor = PhoneCallStartedReceiver.getInstance();
            } else if (monitorClass == PhoneCallEndedReceiver.class) {
                monitor = PhoneCallEndedReceiver.getInstance();
            } else if (monitorClass == SignificantMotionListener.class) {
                monitor = SignificantMotionListener.getInstance();
            } else if (monitorClass == PowerConnectedReceiver.class) {
                monitor = PowerConnectedReceiver.getInstance();
            } else if (monitorClass == PowerDisconnectedReceiver.class) {
                monitor = PowerDisconnectedReceiver.getInstance();
            } else if (monitorClass == HasLocationMonitor.class) {
                monitor = HasLocationMonitor.InstanceHolder.instance;
            } else if (monitorClass == LacksLocationMonitor.class) {
                monitor = LacksLocationMonitor.InstanceHolder.instance;
            } else if (monitorClass == SignificantLocationAndTimeChangeReceiver.class) {
                monitor = SignificantLocationAndTimeChangeReceiver.getInstance();
            } else if (monitorClass == PeriodicReceiver.class) {
                monitor = null;
            } else if (monitorClass == IntensiveDataTransferOffReceiver.class) {
                monitor = IntensiveDataTransferOffReceiver.InstanceHolder.instance;
            } else if (monitorClass == IntensiveDataTransferOnReceiver.class) {
                monitor = IntensiveDataTransferOnReceiver.InstanceHolder.instance;
            } else if(monitorClass == OneShotReceiver.class) {
                monitor = null;
            } else {
                // Any monitor class not matched above ends here.
                throw new IllegalArgumentException("Unknown scheduler type: " + monitorClass);
            }
            return true;
        }

        /**
         * True when the monitor class is TimeBasedEventMonitor or a subtype of it. For EMPTY,
         * whose class is null, isAssignableFrom throws NullPointerException.
         */
        public boolean isTimeBased() {
            return TimeBasedEventMonitor.class.isAssignableFrom(monitorClass);
        }

        /**
         * Throws for unpaired constants such as PERIODIC or SIGNIFICANT_MOTION; check
         * hasComplement first when the pairing is not known.
         */
        @Expose
        public Event getComplement() {
            if(complement != null) {
                return complement;
            } else {
                throw new IllegalArgumentException("This event does not have a complement");
            }
        }

        @Expose
        public boolean hasComplement() {
            return complement != null;
        }
    }
}
