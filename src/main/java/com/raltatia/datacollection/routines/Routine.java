package com.raltatia.datacollection.routines;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.annotations.Expose;
import com.raltatia.datacollection.interrupters.Session;
import com.raltatia.datacollection.measurements.MeasurementManager;
import com.raltatia.datacollection.measurements.templates.Measurement;
import com.raltatia.datacollection.schedules.Schedule;
import com.raltatia.datacollection.schedules.ScheduleByEvent;
import com.raltatia.datacollection.schedules.ScheduleOneShot;
import com.raltatia.datacollection.schedules.SchedulePeriodic;
import com.raltatia.datacollection.schedules.TimeBasedSchedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Defines a measurement routine to be run on the device.
 * A routine links a {@link Measurement} to a {@link Schedule}.
 * A routine can optionally be saved, see {@link #isSave()}.
 */
@Expose
public class Routine implements Serializable {

    public static final long serialVersionUID = -6507274062559017726L;

    public final String name;
    public final Measurement measurement;
    public final Schedule schedule;
    public final boolean save;

    /**
     * Copies the builder's interrupter list, so sessions added to that builder after build() do
     * not appear in this routine.
     */
    private Routine(Builder builder) {
        this.name = builder.name;
        this.measurement = builder.measurement;
        this.schedule = builder.schedule;
        this.interrupters = new ArrayList<>(builder.interrupters);
        this.save = builder.save;
    }

    @SuppressWarnings("unused")
    @Expose
    public static Builder getBuilder() {
        return new Builder();
    }

    @NonNull
    public List<Session> interrupters;

    @NonNull
    public List<Session> getInterrupters() {
        return interrupters;
    }

    /**
     * Unwraps a MeasurementManager.MeasurementClass to the measurement it holds; any other
     * measurement is returned as it is.
     */
    @SuppressWarnings("unused")
    public Measurement getMeasurement() {
        if (measurement instanceof MeasurementManager.MeasurementClass) {
            return ((MeasurementManager.MeasurementClass) measurement).getMeasurement();
        } else {
            return measurement;
        }
    }

    /**
     * Equality uses only save and name; two routines with the same name and save flag are equal
     * even when their measurement, schedule or interrupters differ.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Routine.class != o.getClass()) return false;

        Routine routine = (Routine) o;

        if (save != routine.save) return false;
        return !(name != null ? !name.equals(routine.name) : routine.name != null);

    }

    public String getName() {
        return name;
    }

    /**
     * Whether the routine definition will be saved.
     * @return boolean
     */
    public boolean isSave() {
        return save;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    /**
     * Kept consistent with equals: hashes only save and name. A null name adds 0, so an unnamed
     * routine with save true hashes to 31.
     */
    @Override
    public int hashCode() {
        int result = (save ? 1 : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    /**
     * True only for a ScheduleByEvent instance or a subclass; a null schedule gives false.
     */
    public boolean isScheduleByEvent() {
        return schedule instanceof ScheduleByEvent;
    }

    public boolean isTimeBased() {
        return schedule instanceof TimeBasedSchedule;
    }

    /**
     * The quote after the name is never closed, so the output reads name='x, measurement=...
     */
    @Override
    public String toString() {
        return "Routine{" +
                "save=" + save +
                ", name='" + name +
                ", measurement=" + measurement +
                ", schedule=" + schedule +
                ", interrupters=" + interrupters +
                '}';
    }

    /**
     * A builder for {@link Routine}s.
     */
    public static class Builder {

        public Measurement measurement;

        // Both fields are set by setMeasurementSchedule - if it is called then should be non null.
        public Schedule schedule;

        public String name;

        /**
         * Final and shared with every Routine built from this builder, so later addInterrupter
         * calls also change routines already built.
         */
        public final List<Session> interrupters = new ArrayList<>();

        /**
         * Routines are saved unless doNotSave() is called.
         */
        public boolean save = true;

        /**
         * Adds an interrupter session to a the {@link Routine} being built.
         * @param session
         * @return This Builder.
         */
        @NonNull
        @Expose
        public Builder addInterrupter(Session session) {
            interrupters.add(session);
            return this;
        }

        @NonNull
        @Expose
        public Routine build() {
            // The routine name is pushed into periodic and one-shot schedules before the null
            // check, so a schedule can receive the name even when build() then throws.
            if(schedule instanceof SchedulePeriodic) {
                ((SchedulePeriodic) schedule).setRoutineName(name);
            }
            if(schedule instanceof ScheduleOneShot){
                ((ScheduleOneShot) schedule).setRoutineName(name);
            }
            //noinspection ConstantConditions
            if (measurement == null || schedule == null) {
                throw new NullPointerException();
            }
            return new Routine(this);
        }

        /**
         * Do not save the routine.
         * @return This Builder.
         */
        @NonNull
        @Expose
        public Builder doNotSave() {
            this.save = false;
            return this;
        }

        /**
         * Sets the {@link Measurement} and {@link Schedule} for the routine.
         * @param measurement The measurement to run.
         * @param schedule When the measurement should be run.
         * @return This Builder.
         */
        @NonNull
        @Expose
        public Builder setMeasurementSchedule(Measurement measurement, Schedule schedule) {
            this.measurement = measurement;
            this.schedule = schedule;
            return this;
        }

        @NonNull
        @Expose
        public Builder setName(String name) {
            this.name = name;
            return this;

        }

    }
}
