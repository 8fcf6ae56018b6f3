package com.welteno.wictransapp.activities;

import android.os.Process;

/**
 * Closes the app by ending its own process.
 */
public final class ExitHandler {

    private ExitHandler() {
    }

    public static void onAppExit() {
        // Ends the process at once, so no lifecycle callbacks run after this.
        Process.killProcess(Process.myPid());
    }
}
