/*
 * Carries the arguments of one routine action: an action name plus an optional routine, event,
 * list of routine names and SDK method. The Builder collects these and
 * RoutineManagerHelper.createExtras reads them. The Builder requires an action and starts the SDK
 * method at NO_SDK_METHOD, so an unset method can be told apart from a set one.
 */
package com.raltatia.datacollection.routines;

import androidx.annotation.NonNull;

import com.raltatia.datacollection.schedules.ScheduleManager.Event;

import java.util.List;

public class RoutineServiceParams {
    /**
     * Any other value, 0 included, counts as a set SDK method and is written into the bundle.
     */
    static final int NO_SDK_METHOD = -10;

    public String mAction;
    public Routine mRoutine;
    public Event mEvent;
    public List<String> mRoutineList;
    public int mSdkMethod;

    private RoutineServiceParams(Builder builder) {
        this.mAction = builder.action;
        this.mRoutine = builder.routine;
        this.mEvent = builder.event;
        // The list is kept by reference, so later changes to the caller's list show up here until
        // createExtras copies it.
        this.mRoutineList = builder.routineNames;
        this.mSdkMethod = builder.sdkMethod;
    }

    public String getAction() {
        return mAction;
    }

    public Event getEvent() {
        return mEvent;
    }

    public Routine getRoutine() {
        return mRoutine;
    }

    public List<String> getRoutineList() {
        return mRoutineList;
    }

    public int getSdkMethod() {
        return mSdkMethod;
    }

    @Override
    public String toString() {
        return "RoutineServiceParams{mAction='" + mAction + '\'' +
                ", mRoutine=" + mRoutine +
                ", mEvent=" + mEvent +
                ", mRoutineList=" + mRoutineList +
                ", mSdkMethod=" + mSdkMethod +
                '}';
    }

    public static final class Builder {
        public String action;
        public Routine routine;
        public Event event;
        public List<String> routineNames;
        public int sdkMethod;

        /**
         * Each builder starts with sdkMethod at NO_SDK_METHOD and the other fields null until
         * their setters are called.
         */
        public Builder(@NonNull String action) {
            this.action = action;
            this.sdkMethod = NO_SDK_METHOD;
        }

        public Builder setSdkMethod(int sdkMethod) {
            this.sdkMethod = sdkMethod;
            return this;
        }

        public Builder setRoutine(Routine mRoutine) {
            this.routine = mRoutine;
            return this;
        }

        public Builder setEvent(Event mEvent) {
            this.event = mEvent;
            return this;
        }

        public Builder setRoutineNames(List<String> mRoutineNames) {
            this.routineNames = mRoutineNames;
            return this;
        }

        public RoutineServiceParams build() {
            return new RoutineServiceParams(this);
        }
    }
}
