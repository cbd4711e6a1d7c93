/*
 * Sends info, error and debug messages to the Android log under the single tag CastClient, each at
 * its matching priority.
 */
package logging;

import android.util.Log;

public class Logger {
    private static final String TAG = "CastClient";

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
