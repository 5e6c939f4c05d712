/*
 * Carries the monitor to schedule; the string constructor looks up an Event constant by its exact
 * name.
 */
package com.raltatia.datacollection.schedules;

public class MonitorInstruction {
    public EventMonitor monitor;

    public MonitorInstruction() {
    }

    public MonitorInstruction(String monitor) {
        this.monitor = ScheduleManager.Event.valueOf(monitor);
    }
}
