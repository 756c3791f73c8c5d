/*
 * Logs under one tag through android.util.Log, filtered by a global minimum priority that defaults
 * to WARN and is changed through the level setter methods.
 */
package com.lanmezo.universal.util;

import android.util.Log;

public final class Trace {
    private static final String TAG = "Universal";
    /**
     * Uses the android.util.Log priority constants, which rise from VERBOSE to ERROR.
     */
    private static int level = Log.WARN;

    private Trace() {
        // no op
    }

    public static void verbose() {
        level = Log.VERBOSE;
    }

    public static void debug() {
        level = Log.DEBUG;
    }

    public static void info() {
        level = Log.INFO;
    }

    public static void warn() {
        level = Log.WARN;
    }

    public static void error() {
        level = Log.ERROR;
    }

    public static void v(String msg) {
        log(Log.VERBOSE, msg);
    }

    public static void d(String msg) {
        log(Log.DEBUG, msg);
    }

    public static void i(String msg) {
        log(Log.INFO, msg);
    }

    public static void w(String msg) {
        log(Log.WARN, msg);
    }

    public static void e(String msg) {
        log(Log.ERROR, msg);
    }

    /**
     * Always writes, ignoring the level.
     */
    public static void trace(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(Throwable t) {
        log(Log.ERROR, com.lanmezo.universal.internal.util.Util.printStackTrace(t));
    }

    private static void log(int priority, String message) {
        // For example, with the level at INFO a debug message is dropped because INFO is greater
        // than DEBUG.
        if (level > priority) return;

        switch (priority) {
            case Log.VERBOSE:
                Log.v(TAG, message);
                break;
            case Log.DEBUG:
                Log.d(TAG, message);
                break;
            case Log.INFO:
                Log.i(TAG, message);
                break;
            case Log.WARN:
                Log.w(TAG, message);
                break;
            case Log.ERROR:
                Log.e(TAG, message);
                break;
            default:
                Log.v(TAG, message);
        }
    }

    /**
     * Applies the same threshold as log, so callers can skip building messages that would be
     * dropped.
     */
    public static boolean isLoggable(int priority) {
        return level <= priority;
    }
}
