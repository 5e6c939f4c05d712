/*
 * Schedule started by one trigger event after a fixed delay, with a further list of trigger events
 * built up through the chainable addTriggerEvent. Delay and trigger are fixed at construction,
 * while the name inherited from Schedule is set later through setName. getTriggerEvents returns
 * the live list, so changes to it change the schedule.
 */
package com.raltatia.datacollection.schedules;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class TimeBasedSchedule extends Schedule {
    public final long delay;
    @NonNull
    public final List<ScheduleManager.Event> triggerEvents = new ArrayList<>();
    public final ScheduleManager.Event trigger;

    public TimeBasedSchedule(ScheduleManager.Event trigger, long delay) {
        this.delay = delay;
        this.trigger = trigger;
    }

    @NonNull
    public TimeBasedSchedule addTriggerEvent(ScheduleManager.Event event) {
        triggerEvents.add(event);
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDelay() {
        return delay;
    }

    public ScheduleManager.Event getTrigger() {
        return trigger;
    }

    @NonNull
    public List<ScheduleManager.Event> getTriggerEvents() {
        return triggerEvents;
    }
}
