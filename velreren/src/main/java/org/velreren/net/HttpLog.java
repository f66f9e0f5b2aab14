/*
 * Wraps android.util.Log so the library logs under one changeable tag, formatting messages only
 * when arguments are given. MarkerLog gathers timed, per-thread marks for a single request and
 * writes them as one debug line when finish is called.
 */
package org.velreren.net;

import android.util.Log;

import java.util.Locale;

/**
 * Logging of the library through android.util.Log. The app may set DEBUG, and MarkerLog.ENABLED
 * to record the marks of each request.
 */
public class HttpLog {
    public static String TAG = "HttpManager";
    public static boolean DEBUG = false;

    public static void d(String format, Object... args) {
        Log.d(TAG, buildMessage(format, args));
    }

    public static void e(String format, Object... args) {
        Log.e(TAG, buildMessage(format, args));
    }

    private static String buildMessage(String format, Object... args) {
        // Formatting only when there are arguments lets a plain message that contains % be logged
        // as it is, instead of failing inside String.format.
        return args == null || args.length == 0 ? format : String.format(Locale.US, format, args);
    }

    /**
     * The marks of one request, each with the time since the first and the thread that made it.
     */
    public static class MarkerLog {
        /**
         * Copies DEBUG when MarkerLog is first loaded; changing DEBUG after that does not change
         * ENABLED.
         */
        public static boolean ENABLED = DEBUG;

        private final StringBuilder mMarkers = new StringBuilder();
        private long mStartTime = -1;

        public synchronized void add(String name, long threadId) {
            long now = System.currentTimeMillis();
            // The first mark fixes the start time, so it always shows as +0.
            if (mStartTime < 0) {
                mStartTime = now;
            }
            // For example, a mark 120 ms after the start on thread 5 appends "(+120 ) [ 5] name";
            // %-4d pads the number to four places on the right.
            mMarkers.append(String.format(Locale.US, "\n(+%-4d) [%2d] %s", now - mStartTime, threadId, name));
        }

        public synchronized void finish(String header) {
            // Writes through d() whether or not DEBUG is set; the caller decides when to log.
            d("%s%s", header, mMarkers);
        }
    }
}
