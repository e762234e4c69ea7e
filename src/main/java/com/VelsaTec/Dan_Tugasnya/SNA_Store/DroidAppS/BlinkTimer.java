/*
 * Repeats a task on the main thread every 500 ms. The wrapper runs the task, then posts itself
 * again for as long as running is true; stop() clears that flag and drops any pending post, so no
 * further run is queued.
 */
package com.VelsaTec.Dan_Tugasnya.SNA_Store.DroidAppS;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread, once posted, until stop() is called.
 */
public class BlinkTimer {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public boolean running;
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
