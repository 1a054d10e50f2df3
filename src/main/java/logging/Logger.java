package logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.prefs.PrefsProvider;

/**
 * The app's log. Every line goes to logcat under the caller's tag; the same line is also kept in
 * the app's own log, which the log screen (LogFragment) shows live, can clear and can e-mail:
 * the newest lines first, at most MAX_LINES of them. With pref "log_file" on, lines are also
 * appended to a log file of at most "log_file_max_size" MB.
 * Verbose and debug lines enter the app's log only while the level is LEVEL_VERBOSE (the log
 * screen's Verbose switch); info, warnings, errors and events always do.
 * INSTANCE.init(context) at the application's start lets the log read its settings; before that
 * it keeps lines in memory only.
 */
public final class Logger {
    public static final Logger INSTANCE = new Logger();

    /** The levels that setLevel stores: verbose on, verbose off. */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_NORMAL = 100;

    /** Most lines kept in memory. */
    private static final int MAX_LINES = 500;
    private static final String LOG_FILE_NAME = "log.txt";

    private static final String PREF_LEVEL = "log_level";
    private static final String PREF_MESSAGE_DETAILS = "log_msg_details";
    private static final String PREF_LOG_FILE = "log_file";
    private static final String PREF_LOG_FILE_MAX_SIZE = "log_file_max_size";

    /** Receives each line that enters the app's log, on the thread that logged it. */
    public interface LogListener {
        void onLogMessage(String message);
    }

    private static final LinkedList<String> lines = new LinkedList<>();
    private static final List<LogListener> listeners = new ArrayList<>();
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US);

    private static Context appContext;
    private static int level = LEVEL_NORMAL;
    private static boolean messageDetails;
    private static FileWriter fileWriter;

    private Logger() {
    }

    /** Reads the level and the message-details switch; lines may go to the log file from now on. */
    public synchronized void init(Context context) {
        appContext = context.getApplicationContext();
        SharedPreferences prefs = PrefsProvider.getPreferences(appContext);
        level = prefs.getInt(PREF_LEVEL, LEVEL_NORMAL);
        messageDetails = prefs.getBoolean(PREF_MESSAGE_DETAILS, false);
    }

    /** Closes the log file. */
    public synchronized void shutdown() {
        closeFile();
    }

    // ---------------------------------------------------------------------------------------
    // Logging
    // ---------------------------------------------------------------------------------------

    public static void verbose(String tag, String message) {
        Log.v(tag, String.valueOf(message));
        if (level <= LEVEL_VERBOSE) {
            add('V', tag, message);
        }
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
        if (level <= LEVEL_VERBOSE) {
            add('D', tag, message);
        }
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        add('I', tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
        add('W', tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
        add('E', tag, message);
    }

    /** Something the user did (opened, replied, forwarded...). */
    public static void event(String tag, String message) {
        Log.i(tag, String.valueOf(message));
        add('U', tag, message);
    }

    /** An error with no message of its own: logs where it happened. */
    public static void error() {
        StackTraceElement caller = caller();
        error(caller.getClassName(), "Error at " + caller);
    }

    /** A case that the caller does not handle (e.g. an unknown view id): logs where it happened. */
    public static void logUnhandled() {
        StackTraceElement caller = caller();
        warn(caller.getClassName(), "Unhandled case at " + caller);
    }

    /** Logs an error, with where it happened, when the condition does not hold. */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            StackTraceElement caller = caller();
            error(caller.getClassName(), "Assertion failed at " + caller);
        }
    }

    // The other names callers use for the same levels.

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void record(String tag, String message) {
        info(tag, message);
    }

    public static void w(String tag, String message) {
        warn(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void e() {
        error();
    }

    public static void r(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    // ---------------------------------------------------------------------------------------
    // The app's log (log screen)
    // ---------------------------------------------------------------------------------------

    /**
     * The lines of the app's log, newest first. A listener given here receives every later line
     * until it is removed.
     */
    public static List<String> getLines(LogListener listener) {
        synchronized (INSTANCE) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
            return new ArrayList<>(lines);
        }
    }

    public static void removeListener(LogListener listener) {
        synchronized (INSTANCE) {
            listeners.remove(listener);
        }
    }

    /** Empties the app's log in memory (the log file stays). */
    public static void clear() {
        synchronized (INSTANCE) {
            lines.clear();
        }
    }

    public static int getLevel(Context context) {
        return PrefsProvider.getPreferences(context).getInt(PREF_LEVEL, LEVEL_NORMAL);
    }

    /** LEVEL_VERBOSE lets verbose and debug lines into the app's log; LEVEL_NORMAL keeps them out. */
    public static void setLevel(Context context, int newLevel) {
        PrefsProvider.getPreferences(context).edit().putInt(PREF_LEVEL, newLevel).apply();
        level = newLevel;
    }

    /** Whether callers may log the details of messages (senders, subjects). */
    public static boolean isMessageDetails() {
        return messageDetails;
    }

    public static void setMessageDetails(Context context, boolean details) {
        PrefsProvider.getPreferences(context).edit().putBoolean(PREF_MESSAGE_DETAILS, details).apply();
        messageDetails = details;
    }

    /** The full path of the log file, or null before init. */
    public static String getLogFileName() {
        File file = logFile();
        return file == null ? null : file.getAbsolutePath();
    }

    /** Deletes the log file; true when it is gone. */
    public static boolean deleteLogFile() {
        synchronized (INSTANCE) {
            closeFile();
            File file = logFile();
            return file != null && (!file.exists() || file.delete());
        }
    }

    // ---------------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------------

    private static void add(char levelChar, String tag, String message) {
        String line;
        List<LogListener> receivers;
        synchronized (INSTANCE) {
            // SimpleDateFormat is not thread safe: it is used under the lock only.
            line = timeFormat.format(new Date()) + " " + levelChar + "/" + shortTag(tag) + ": " + message;
            lines.addFirst(line);
            while (lines.size() > MAX_LINES) {
                lines.removeLast();
            }
            writeToFile(line);
            receivers = new ArrayList<>(listeners);
        }
        for (LogListener receiver : receivers) {
            receiver.onLogMessage(line);
        }
    }

    /** Callers pass class names as tags; the log shows the simple name. */
    private static String shortTag(String tag) {
        if (tag == null) {
            return "";
        }
        int dot = tag.lastIndexOf('.');
        return dot >= 0 ? tag.substring(dot + 1) : tag;
    }

    /** The frame that called into Logger. */
    private static StackTraceElement caller() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        for (StackTraceElement element : trace) {
            if (!element.getClassName().equals(Logger.class.getName())) {
                return element;
            }
        }
        return trace[trace.length - 1];
    }

    private static File logFile() {
        if (appContext == null) {
            return null;
        }
        File dir = appContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = appContext.getFilesDir();
        }
        return new File(dir, LOG_FILE_NAME);
    }

    /** Appends the line to the log file while pref log_file is on; starts the file over once it is full. */
    private static void writeToFile(String line) {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = PrefsProvider.getPreferences(appContext);
        if (!prefs.getBoolean(PREF_LOG_FILE, false)) {
            closeFile();
            return;
        }
        File file = logFile();
        long maxBytes = prefs.getInt(PREF_LOG_FILE_MAX_SIZE, 10) * 1024L * 1024L;
        try {
            if (file.length() + line.length() + 1 > maxBytes) {
                closeFile();
                file.delete();
            }
            if (fileWriter == null) {
                fileWriter = new FileWriter(file, true);
            }
            fileWriter.write(line);
            fileWriter.write('\n');
            fileWriter.flush();
        } catch (IOException e) {
            Log.e(Logger.class.getName(), "Cannot write log file: " + e.getMessage());
            closeFile();
        }
    }

    private static void closeFile() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException e) {
                Log.e(Logger.class.getName(), "Cannot close log file: " + e.getMessage());
            }
            fileWriter = null;
        }
    }
}
