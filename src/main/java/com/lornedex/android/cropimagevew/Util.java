/*
 * Runs a crop job on a new plain thread and returns at once, without waiting for it.
 */
package com.lornedex.android.cropimagevew;

import android.os.Handler;

public class Util {
    /**
     * Runs the job on its own thread, so that the UI thread stays free; the job posts its UI
     * work to the handler.
     */
    public static void startBackgroundJob(MonitoredActivity activity, String title, Runnable job, Handler handler) {
        new Thread(job).start();
    }
}
