/*
 * Wraps android.util.Log with one process-wide verbosity threshold. Each public level method
 * passes its enum level and the matching Log priority to one of two private log methods. These
 * drop the message when its level is more verbose than the static logLevel, then write it under
 * the shared or sub tag, prefixed with the calling class's simple name.
 */
package galnofen.android.impl.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Logging of the Galnofen SDK over {@link android.util.Log}.
 * <p/>
 * Each level has two forms: <code>d(messageOrThrowable)</code> and
 * <code>d(format, args...)</code>; a Throwable as last argument is also logged
 * with its stack trace. Messages more verbose than {@link #logLevel} are dropped.
 */
public class Logger {

    /**
     * Log levels, from the least to the most verbose.
     */
    public enum LogLevel {
        /**
         * The order is load-bearing: log compares ordinals, so a level prints only when its
         * ordinal is at most that of logLevel, and reordering would change what is filtered.
         */
        Error, Warning, Info, Debug, Verbose
    }

    private static final String TAG = "Galnofen";

    /**
     * Shared by every Logger and writable from anywhere; with the default Info, Debug and Verbose
     * messages are dropped.
     */
    public static LogLevel logLevel = LogLevel.Info;

    private final String tag;
    private final String prefix;

    public Logger(Class<?> clazz) {
        this(clazz, null);
    }

    public Logger(Class<?> clazz, String tag) {
        // A tag of "net" gives "Galnofen.net"; null keeps plain "Galnofen".
        this.tag = (tag != null) ? TAG + "." + tag : TAG;
        this.prefix = "[" + clazz.getSimpleName() + "] ";
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz);
    }

    public static Logger getLogger(Class<?> clazz, String tag) {
        return new Logger(clazz, tag);
    }

    public void v(Object message) {
        log(LogLevel.Verbose, Log.VERBOSE, message);
    }

    public void v(String format, Object... args) {
        log(LogLevel.Verbose, Log.VERBOSE, format, args);
    }

    public void d(Object message) {
        log(LogLevel.Debug, Log.DEBUG, message);
    }

    public void d(String format, Object... args) {
        log(LogLevel.Debug, Log.DEBUG, format, args);
    }

    public void i(Object message) {
        log(LogLevel.Info, Log.INFO, message);
    }

    public void i(String format, Object... args) {
        log(LogLevel.Info, Log.INFO, format, args);
    }

    public void w(Object message) {
        log(LogLevel.Warning, Log.WARN, message);
    }

    public void w(String format, Object... args) {
        log(LogLevel.Warning, Log.WARN, format, args);
    }

    public void e(Object message) {
        log(LogLevel.Error, Log.ERROR, message);
    }

    public void e(String format, Object... args) {
        log(LogLevel.Error, Log.ERROR, format, args);
    }

    private void log(LogLevel level, int priority, Object message) {
        if (level.compareTo(logLevel) <= 0) {
            if (message instanceof Throwable) {
                Log.println(priority, tag, prefix + Log.getStackTraceString((Throwable) message));
            } else {
                Log.println(priority, tag, prefix + message);
            }
        }
    }

    private void log(LogLevel level, int priority, String format, Object... args) {
        if (level.compareTo(logLevel) <= 0) {
            String message;
            // A format that does not match its arguments is printed raw instead of throwing from
            // inside the logging call.
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                message = format;
            }
            // Only the last argument is checked, so a trailing Throwable adds its stack trace even
            // when the format also consumed it.
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                message += "\n" + Log.getStackTraceString((Throwable) args[args.length - 1]);
            }
            Log.println(priority, tag, prefix + message);
        }
    }
}
