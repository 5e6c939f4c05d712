/*
 * Decides whether a location is younger than a maximum age, treating null or an age equal to the
 * limit as not recent.
 */
package com.raltatia.datacollection.measurements.base;

public final class LocationUtils {

    public static boolean isRecentLocation(TimeFixedLocation location, long maxAgeMillis) {
        boolean isRecent = false;
        if (location != null) {
            if (location.getAgeMillis() < maxAgeMillis) {
                isRecent =  true;
            }
        }


        return isRecent;
    }
}
