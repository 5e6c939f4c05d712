/*
 * Instances are made only through the nested builder: getBuilder returns a fresh builder,
 * addMeasurementEvent appends events in call order with duplicates kept, and build passes the
 * builder to the private constructor. The builder has no methods for name or interrupter events,
 * so callers set those public fields directly.
 */
package com.raltatia.datacollection.schedules;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedule driven by events: it holds the events whose measurements it runs and, inherited from
 * {@link Schedule}, the events that interrupt it.
 */

@Expose
public class ScheduleByEvent extends Schedule {
    @NonNull
    public List<ScheduleManager.Event> measurementEvents = new ArrayList<>();

    //=========================//
    //     SCHEDULE BUILDER    //
    //=========================//

    @Expose
    public static ScheduleByEventBuilder getBuilder() {
        return new ScheduleByEventBuilder();
    }

    @NonNull
    public List<ScheduleManager.Event> getMeasurementEvents() {
        return measurementEvents;
    }


    @Expose
    public static class ScheduleByEventBuilder {
        public String name;
        public final List<ScheduleManager.Event> interrupterEvents = new ArrayList<>();
        public final List<ScheduleManager.Event> measurementEvents = new ArrayList<>();

        @NonNull
        @Expose
        public ScheduleByEventBuilder addMeasurementEvent(ScheduleManager.Event event) {
            measurementEvents.add(event);
            return this;
        }

        @NonNull
        @Expose
        public ScheduleByEvent build() {
            return new ScheduleByEvent(this);
        }
    }

    /**
     * The builder's lists are assigned, not copied, so events added to the builder after build
     * also appear in the schedule, and two builds from one builder share the same lists.
     */
    private ScheduleByEvent(ScheduleByEventBuilder builder) {
        this.name = builder.name;
        this.measurementEvents = builder.measurementEvents;
        this.interrupterEvents = builder.interrupterEvents;
    }
}
