/*
 * Runnable that sets MainActivity's exitPending back to false; when it runs depends on whoever
 * posts it.
 */
package app.lorrinix.listeners;

import com.welteno.wictransapp.activities.MainActivity;

public class ClearBusyFlagTask implements Runnable {
    public final MainActivity activity;

    @Override
    public void run() {
        this.activity.exitPending = false;
    }

    public ClearBusyFlagTask(final MainActivity activity) {
        this.activity = activity;
    }
}
