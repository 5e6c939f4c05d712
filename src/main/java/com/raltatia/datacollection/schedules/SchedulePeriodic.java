/*
 * Time-based schedule that stores a repeat period alongside the inherited trigger event and delay.
 */
package com.raltatia.datacollection.schedules;

public class SchedulePeriodic extends TimeBasedSchedule {

    public final long period;

    public SchedulePeriodic(ScheduleManager.Event trigger, long delay, long period) {
        super(trigger, delay);
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }
}
