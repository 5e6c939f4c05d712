package com.raltatia.datacollection.schedules;

/**
 * This class isn't actually responsible for monitoring any event; arming and disarming do nothing.
 */
public class RefreshBaseRoutines implements EventMonitor {
    /**
     * Event.REFRESH_BASE_ROUTINES names this class as its monitor class.
     */
    @Override
    public void arm() {

    }

    @Override
    public void disarm() {

    }
}
