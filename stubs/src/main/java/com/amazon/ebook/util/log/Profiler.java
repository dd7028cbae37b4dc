// Stand-in for the e-reader's framework profiler: logs the time elapsed since it was created.
package com.amazon.ebook.util.log;

public class Profiler {
    public static final int LEVEL_DEBUG = 0;
    public static final int LEVEL_INFO = 1;

    private static final Log LOG = Log.getLogger("Profiler");

    private final String name;
    private final int level;
    private final long start = System.nanoTime();

    public Profiler(String name) {
        this(name, LEVEL_DEBUG);
    }

    public Profiler(String name, int level) {
        this.name = name;
        this.level = level;
    }

    public void dump() {
        dump(null);
    }

    /** Logs "name[ note]: N ms"; LEVEL_DEBUG profilers write only when debug logging is on. */
    public void dump(String note) {
        if (level == LEVEL_DEBUG && !Log.isDebugEnabled()) {
            return;
        }
        long ms = (System.nanoTime() - start) / 1_000_000L;
        LOG.info(name + (note != null ? " " + note : "") + ": " + ms + " ms");
    }
}
