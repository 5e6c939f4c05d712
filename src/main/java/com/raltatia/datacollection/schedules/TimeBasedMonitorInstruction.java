/*
 * Named instruction with a delay that marks itself with Event.PERIODIC; subclasses such as
 * PeriodicMonitorInstruction add a period, and ScheduleManager routes them by class.
 */
package com.raltatia.datacollection.schedules;

public class TimeBasedMonitorInstruction extends MonitorInstruction {
    public final long delay;
    public final String name;

    public TimeBasedMonitorInstruction(String name, long delay) {
        this.monitor = ScheduleManager.Event.PERIODIC;
        this.delay = delay;
        this.name = name;
    }

    public long getDelay() {
        return delay;
    }

    public String getName() {
        return name;
    }
}
