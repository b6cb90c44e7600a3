package nl.ru.rsc.rscapp;

import android.util.Log;

public class Logger {

    // Only logs in debug builds.
    // Inspect the Android (Studio) logs for logging output from this app.
    public static void debug(String message) {
        // DEBUG is false in this release build, so nothing is logged.
        if (BuildConfig.DEBUG) {
            Log.d("SPORTAPP/DEBUG", message);
        }
    }

}
