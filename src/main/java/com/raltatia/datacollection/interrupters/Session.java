package com.raltatia.datacollection.interrupters;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.schedules.ScheduleManager.Event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Session is composed of one start {@link Event} and zero or more end {@link Event}s.
 */
@Expose
public class Session implements Serializable {
    /**
     * Fixed serial identifier; changing it makes previously serialized Sessions fail to
     * deserialize.
     */
    public static final long serialVersionUID = -2447378712701461941L;

    public Event start;
    public List<Event> ends;

    public Session() {
        // Nothing is needed.
    }

    /**
     * Takes the builder's list by reference, so later addEnd calls on the same builder also change
     * this Session's ends.
     */
    public Session(Builder builder) {
        start = builder.start;
        ends = builder.ends;
    }

    /**
     * Create a {@link Builder} to construct a {@link Session}.
     */
    @Expose
    public static Builder getBuilder() {
        return new Builder();
    }

    /**
     * Create a Session from a given {@link Event}.
     */
    @NonNull
    @Expose
    public static Session get(@NonNull Event event) {
        // The session ends on the complement of its start event, so get(x) has x as start and
        // exactly one end.
        return getBuilder().setStart(event).addEnd(event.getComplement()).build();
    }

    /**
     * @return A List that holds the {@link Event}s that indicate the end of a {@link Session}.
     */
    public List<Event> getEnds() {
        // Returns the live list, not a copy; it is null for a Session made with the no-argument
        // constructor.
        return ends;
    }

    /**
     * @return The {@link Event} that indicates the start of a {@link Session}.
     */
    public Event getStart() {
        return start;
    }

    /**
     * The Builder is used to construct a {@link Session}.
     */
    public static class Builder {
        public Event start;
        /**
         * Starts empty and is shared with every Session this builder builds.
         */
        @NonNull public final List<Event> ends = new ArrayList<>();

        /**
         * Appends a {@link Event} that results in the end of a {@link Session}.
         * @param end A {@link Event} that causes the end of a {@link Session}.
         */
        @NonNull
        @Expose
        public Builder addEnd(Event end) {
            ends.add(end);
            return this;
        }

        /**
         * @return A new Session built from this Builder.
         */
        @NonNull
        @Expose
        public Session build() {
            // Each call yields a new Session, but all of them share this builder's ends list.
            return new Session(this);
        }

        /**
         * Sets the {@link Event} that caused a {@link Session} to start.
         *
         * @param start A {@link Event} that begins a {@link Session}.
         */
        @NonNull
        @Expose
        public Builder setStart(Event start) {
            this.start = start;
            return this;
        }
    }
}
