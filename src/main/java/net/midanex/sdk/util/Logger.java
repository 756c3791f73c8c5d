package net.midanex.sdk.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Identifies the logging component and provides api methods for logging
 */
public enum Logger {
    ENGINE,
    EVENT_BUS,
    DATA_CHANNEL,
    CALL,
    ROSTER,
    PRESENCE,
    PARTICIPANT,
    MEETING_POINT,
    VIDEO_CONSUMER,
    VIDEO_PRODUCER,
    SCREENSHARE_CONSUMER,
    SCREENSHARE_PRODUCER,
    CAMERA,
    NATIVE,
    CACHE,
    VIDEO,
    SCREEN_SHARE,
    SINK,
    RECORDING,
    CONFERENCE,
    AUDIO,
    FRAME_FETCHER,
    USER,
    ACD,
    TEST;

    /**
     * Handles logger level changes
     */
    public static interface LoggerLevelListener {
        void onLoggerLevelChanged(@NonNull Logger logger, @NonNull Level level);
    }

    /**
     * Available logger levels
     */
    public static enum Level {
        VERBOSE(Log.VERBOSE),
        DEBUG(Log.DEBUG),
        INFO(Log.INFO),
        WARN(Log.WARN),
        ERROR(Log.ERROR);;

        public final int value;

        private Level(final int lvl) {
            value = lvl;
        }
    }


    /** The current logger level */
    private Level lvl = Level.WARN;

    /// Cached per-level flags, kept in sync with the current level
    public boolean v = lvl.value <= Log.VERBOSE;
    public boolean d = lvl.value <= Log.DEBUG;
    public boolean i = lvl.value <= Log.INFO;
    public boolean w = lvl.value <= Log.WARN;
    public boolean e = lvl.value <= Log.ERROR;

    /**
     * Apply verbose global settings to all loggers
     */
    public static void verbose() {
        setGlobal(Level.VERBOSE);
    }

    /**
     * Apply debug global settings to all loggers
     */
    public static void debug() {
        setGlobal(Level.DEBUG);
    }

    /**
     * Apply info global settings to all loggers
     */
    public static void info() {
        setGlobal(Level.INFO);
    }

    /**
     * Apply warn global settings to all loggers
     */
    public static void warn() {
        setGlobal(Level.WARN);
    }

    /**
     * Apply error global settings to all loggers
     */
    public static void error() {
        setGlobal(Level.ERROR);
    }

    /**
     * Applied global level changes
     * @param level The desired global level
     */
    private static void setGlobal(Level level) {
        // The announcement goes straight to android.util.Log at INFO, so it is printed even when
        // the new global level is WARN or ERROR.
        Log.i(Logger.class.getSimpleName(), "Set global Logger level to " + level);
        // Each logger is updated in turn and each fires its own listener, so one global change
        // produces one callback per enum constant.
        for (Logger logger : Logger.values()) {
            logger.setLevel(level);
        }
    }

    /**
     * Manually change the output logging level to one of the available levels
     * Calling this method automatically invokes {@link Logger.LoggerLevelListener#onLoggerLevelChanged(Logger, Level)}
     * on the associated listener
     * @param level The desired logging level
     */
    public void setLevel(@NonNull Level level) {
        // Level values follow android.util.Log priorities, which rise from VERBOSE to ERROR, so a
        // flag is on when the chosen level is at or below that priority. For example, INFO turns
        // on i, w and e and turns off v and d.
        int value = level.value;

        // lvl is written before the flags, so the five flags may briefly disagree with getLevel
        // while they are being updated. Nothing here synchronizes these writes with the logging
        // methods.
        lvl = level;

        v = value <= Log.VERBOSE;
        d = value <= Log.DEBUG;
        i = value <= Log.INFO;
        w = value <= Log.WARN;
        e = value <= Log.ERROR;

        // The listener is optional. It is only told about a change when one has been set, and it
        // receives the level that was requested.
        if (listener != null) {
            listener.onLoggerLevelChanged(this, level);
        }
    }

    /**
     * Return the current enabled logger level
     * @return The current enabled logger level
     */
    @NonNull
    public Level getLevel() {
        return lvl;
    }

    /**
     * Listener required to receive level changes
     */
    private LoggerLevelListener listener;
    /**
     * Change the listener that will receive level changes
     */
    public void setLoggerLevelListener(LoggerLevelListener listener) {
        this.listener = listener;
    }
    /**
     * Return the current listener for level changes
     * @return The current listener for level changes
     */
    @Nullable
    public LoggerLevelListener getLoggerLevelListener() {
        return listener;
    }

    /**
     * Write a verbose string to the log stream
     * @param msg The string to be printed
     */
    public void v(String msg) {
        if (v)
            Log.v(name(), msg);
    }

    /**
     * Write a debug string to the log stream
     * @param msg The string to be printed
     */
    public void d(String msg) {
        if (d)
            Log.d(name(), msg);
    }

    /**
     * Write an info string to the log stream
     * @param msg The string to be printed
     */
    public void i(String msg) {
        if (i)
            Log.i(name(), msg);
    }

    /**
     * Write a warning string to the log stream
     * @param msg The string to be printed
     */
    public void w(String msg) {
        if (w)
            Log.w(name(), msg);
    }

    /**
     * Write an error string to the log stream
     * @param msg The string to be printed
     */
    public void e(String msg) {
        if (e)
            Log.e(name(), msg);
    }

    /**
     * Write a verbose string to the log stream
     * @param msg The string to be printed
     * @param e   The exception to be printed
     */
    public void v(String msg, @Nullable Throwable e) {
        if (v)
            Log.v(name(), msg, e);
    }

    /**
     * Write a debug string to the log stream
     * @param msg The string to be printed
     * @param e   The exception to be printed
     */
    public void d(String msg, @Nullable Throwable e) {
        if (d)
            Log.d(name(), msg, e);
    }

    /**
     * Write an info string to the log stream
     * @param msg The string to be printed
     * @param e   The exception to be printed
     */
    public void i(String msg, @Nullable Throwable e) {
        if (i)
            Log.i(name(), msg, e);
    }

    /**
     * Write a warning string to the log stream
     * @param msg The string to be printed
     * @param e   The exception to be printed
     */
    public void w(String msg, @Nullable Throwable e) {
        if (w)
            Log.w(name(), msg, e);
    }

    /**
     * Write an error string to the log stream
     * @param msg The string to be printed
     * @param e   The exception to be printed
     */
    public void e(String msg, @Nullable Throwable e) {
        // The Throwable parameter hides the field e, so this.e is needed to test the error flag
        // here.
        if (this.e)
            Log.e(name(), msg, e);
    }

    /**
     * Write a verbose string to the log stream
     * @param format The string template to be printed
     * @param args   The varags to be filled in the template
     */
    public void v(String format, @Nullable Object... args) {
        // The flag is checked before formatting, so a disabled level never pays for String.format
        // or runs the args' toString.
        if (v) {
            try {
                Log.v(name(), String.format(format, args));
            }
            catch (IllegalFormatException e) {
                // A format that does not match its args is reported at ERROR with the raw template
                // and args, regardless of the level, and the call does not throw.
                Log.e(name(), format + " -> " + Arrays.toString(args), e);
            }
        }
    }

    /**
     * Write a debug string to the log stream
     * @param format The string template to be printed
     * @param args   The varags to be filled in the template
     */
    public void d(String format, @Nullable Object... args) {
        if (d) {
            try {
                Log.d(name(), String.format(format, args));
            }
            catch (IllegalFormatException e) {
                Log.e(name(), format + " -> " + Arrays.toString(args), e);
            }
        }
    }

    /**
     * Write an info string to the log stream
     * @param format The string template to be printed
     * @param args   The varags to be filled in the template
     */
    public void i(String format, @Nullable Object... args) {
        if (i) {
            try {
                Log.i(name(), String.format(format, args));
            }
            catch (IllegalFormatException e) {
                Log.e(name(), format + " -> " + Arrays.toString(args), e);
            }
        }
    }

    /**
     * Write a warning string to the log stream
     * @param format The string template to be printed
     * @param args   The varags to be filled in the template
     */
    public void w(String format, @Nullable Object... args) {
        if (w) {
            try {
                Log.w(name(), String.format(format, args));
            }
            catch (IllegalFormatException e) {
                Log.e(name(), format + " -> " + Arrays.toString(args), e);
            }
        }
    }

    /**
     * Write an error string to the log stream
     * @param format The string template to be printed
     * @param args   The varags to be filled in the template
     */
    public void e(String format, @Nullable Object... args) {
        // Inside the catch block, e refers to the exception. The flag check above it still reads
        // the field.
        if (e) {
            try {
                Log.e(name(), String.format(format, args));
            }
            catch (IllegalFormatException e) {
                Log.e(name(), format + " -> " + Arrays.toString(args), e);
            }
        }
    }
}
