/*
 * Contract for monitors switched on by arm, off by disarm.
 */
package com.raltatia.datacollection.schedules;

public interface EventMonitor {

    void arm();

    void disarm();
}
