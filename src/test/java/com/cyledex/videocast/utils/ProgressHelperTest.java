/*
 * Checks that ProgressHelper truncates to whole seconds in both directions and formats times with
 * hours shown only when needed.
 */
package com.cyledex.videocast.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressHelperTest {

    @Test
    public void convertsBetweenPercentAndTimeInWholeSeconds() {
        // 30500 of 61000 ms becomes 30 of 61 seconds, which is 49.18 percent, truncated to 49.
        assertEquals(49, ProgressHelper.getProgressPercentage(30500, 61000));
        // 61999 ms counts as 61 s, and half of that is 30.5 s, truncated to 30 s, or 30000 ms.
        assertEquals(30000, ProgressHelper.progressToTimer(50, 61999));
        assertEquals("0:05", ProgressHelper.milliSecondsToTimer(5999));
        assertEquals("12:00", ProgressHelper.milliSecondsToTimer(720000));
        // 3723 s is 1 h 2 min 3 s.
        assertEquals("1:02:03", ProgressHelper.milliSecondsToTimer(3723000));
    }
}
