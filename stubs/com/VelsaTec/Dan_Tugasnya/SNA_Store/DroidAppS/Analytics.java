package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.util.Log;

/**
 * STAND-IN: the app has no analytics service here. Each event is written to the log instead.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
