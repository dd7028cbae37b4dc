// Stand-in for the e-reader's framework logger: writes one line per call to stderr.
package com.amazon.ebook.util.log;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named logger. Lines look like {@code HH:mm:ss.SSS LEVEL [thread] logger: text}.
 */
public class Log {
    private static final Map<String, Log> LOGGERS = new ConcurrentHashMap<>();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final String name;

    private Log(String name) {
        this.name = name;
    }

    public static Log getLogger(String name) {
        return LOGGERS.computeIfAbsent(name, Log::new);
    }

    /** True when the system property kindle.log.debug is "true". */
    public static boolean isDebugEnabled() {
        return Boolean.getBoolean("kindle.log.debug");
    }

    public void info(String msg) {
        write("INFO", msg, null);
    }

    public void warning(String msg) {
        write("WARNING", msg, null);
    }

    public void error(String msg) {
        write("ERROR", msg, null);
    }

    public void warning(String msg, Throwable t) {
        write("WARNING", msg + ": " + t, isDebugEnabled() ? t : null);
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg + ": " + t, isDebugEnabled() ? t : null);
    }

    /** ERROR line with the full stack trace. */
    public void exception(String context, Throwable t) {
        write("ERROR", "exception in " + context + ": " + t, t);
    }

    public void logMessage(LogMessage m, String[] values, String text) {
        write("INFO", m.format(values, text), null);
    }

    public void log(LogMessage m, String[] values, String text, Throwable t) {
        write("ERROR", m.format(values, text) + ": " + t, t);
    }

    private void write(String level, String text, Throwable t) {
        synchronized (System.err) {
            System.err.println(LocalTime.now().format(TIME) + " " + level + " [" + Thread.currentThread().getName()
                    + "] " + name + ": " + text);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
