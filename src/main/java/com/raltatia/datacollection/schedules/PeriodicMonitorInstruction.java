/*
 * Time-based instruction that adds a repeat period to the inherited name and delay;
 * ScheduleManager sends it to PeriodicReceiver by class instead of arming its monitor.
 */
package com.raltatia.datacollection.schedules;

public class PeriodicMonitorInstruction extends TimeBasedMonitorInstruction {

    public final long period;

    public PeriodicMonitorInstruction(String name, long delay, long period) {
        super(name, delay);
        this.monitor = ScheduleManager.Event.PERIODIC;
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }

    @Override
    public String toString() {
        return "PeriodicMonitorInstruction{" +
                "delay=" + getDelay() +
                ", period=" + period +
                ", name='" + getName() + '\'' +
                '}';
    }
}
