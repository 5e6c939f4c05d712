package com.cyledex.videocast.utils;

public class ProgressHelper {

    /**
     * Function to get percent of video subProgress
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {

        Double percentage;

        // Both values are truncated to whole seconds first. 90500 ms of 300000 ms gives 90 / 300,
        // which is 30.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     */
    public static String milliSecondsToTimer(long milliseconds) {

        String finalTimerString = "";
        String secondsString = "";
        String minutesString = "";

        // calculates the remaining hours, min, sec
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

        // Prepending 0 to minutes if it is one digit and hours are shown
        if (hours > 0 && minutes < 10) {
            minutesString = "0";
        }
        minutesString = minutesString + minutes;

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0";
        }
        secondsString = secondsString + seconds;

        if (hours > 0) {
            finalTimerString = hours + ":" + minutesString + ":" + secondsString;
        } else {
            finalTimerString = minutesString + ":" + secondsString;
        }

        // return timer string
        return finalTimerString;
    }

    /**
     * Function to convert a progress percentage to a timer position
     *
     * @param progress      - Percentage of movie position
     * @param totalDuration - in milliseconds
     */
    public static int progressToTimer(int progress, int totalDuration) {

        int currentDuration = 0;
        // Works in whole seconds. Progress 25 of 200500 ms gives 200 s, then 50 s, returned as
        // 50000 ms.
        totalDuration = totalDuration / 1000;

        currentDuration = (int) ((((double) progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }
}
