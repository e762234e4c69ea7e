/*
 * Turns a playback time in milliseconds into a clock string.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Formats milliseconds as m:ss, or h:mm:ss from one hour on; 61000 gives "1:01". Negative
     * times read 0:00.
     */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        // Example: 3725000 ms gives 3725 seconds, so hours 1, minutes 62 % 60 = 2, seconds 5,
        // which prints "1:02:05".
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
