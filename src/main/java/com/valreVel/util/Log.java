package com.valreVel.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging front end used across the app. Every call goes to android.util.Log; once
 * enableFileLogging has been called the same lines are also written to rotating log files.
 */
public final class Log {
    private static final String TAG = "Log";

    /** Size of one log file before the handler rotates to the next generation. */
    private static final int FILE_LIMIT = 1024 * 1024;
    /** Number of generations (%g) kept for the file pattern. */
    private static final int FILE_COUNT = 3;

    private static final Logger fileLogger = Logger.getLogger("com.valreVel.log");
    private static FileHandler fileHandler = null;

    private Log() {
    }

    /**
     * Also writes every later log line to files named by pattern, a java.util.logging
     * FileHandler pattern such as ".../logs/cloudPlayer.%g.%u.log". Calling it again replaces the
     * previous handler. Throws when the files can't be opened; logging to logcat goes on.
     */
    public static synchronized void enableFileLogging(String pattern) throws IOException {
        FileHandler handler = new FileHandler(pattern, FILE_LIMIT, FILE_COUNT, true);
        handler.setFormatter(new LineFormatter());
        handler.setLevel(Level.ALL);

        if (fileHandler != null) {
            fileLogger.removeHandler(fileHandler);
            fileHandler.close();
        }
        fileHandler = handler;
        fileLogger.setUseParentHandlers(false);
        fileLogger.setLevel(Level.ALL);
        fileLogger.addHandler(handler);
        android.util.Log.i(TAG, "file logging to " + pattern);
    }

    // verbose, for chatty state tracing
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
        toFile(Level.FINEST, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
        toFile(Level.FINE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        d(tag, msg);
    }

    public static void log(String tag, String msg) {
        d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
        toFile(Level.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        i(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
        toFile(Level.WARNING, tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        android.util.Log.w(tag, msg);
        toFile(Level.WARNING, tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
        toFile(Level.SEVERE, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
        toFile(Level.SEVERE, tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void exception(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        e(tag, msg, tr);
    }

    private static void toFile(Level level, String tag, String msg, Throwable tr) {
        if (fileHandler == null) {
            return;
        }
        try {
            LogRecord record = new LogRecord(level, msg);
            record.setLoggerName(tag);
            record.setThrown(tr);
            fileLogger.log(record);
        } catch (Exception ex) {
            // never let file logging break the caller
        }
    }

    /**
     * One line per record: "2024-01-31 12:00:00.000 I/tag: message", followed by the stack trace
     * when there is one.
     */
    private static final class LineFormatter extends Formatter {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

        @Override
        public synchronized String format(LogRecord record) {
            StringBuilder sb = new StringBuilder(128);
            sb.append(dateFormat.format(new Date(record.getMillis())));
            sb.append(' ').append(levelChar(record.getLevel()));
            sb.append('/').append(record.getLoggerName());
            sb.append(": ").append(record.getMessage());
            sb.append('\n');
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                record.getThrown().printStackTrace(pw);
                pw.flush();
                sb.append(sw);
            }
            return sb.toString();
        }

        private static char levelChar(Level level) {
            int value = level.intValue();
            if (value >= Level.SEVERE.intValue()) return 'E';
            if (value >= Level.WARNING.intValue()) return 'W';
            if (value >= Level.INFO.intValue()) return 'I';
            if (value >= Level.FINE.intValue()) return 'D';
            return 'V';
        }
    }
}
