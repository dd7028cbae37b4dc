// Stand-in for the device noticing changes to its state files: one daemon thread that polls files' modified times.
package com.amazon.kindle.restricted.runtime;

import com.amazon.ebook.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class FileWatcher {

    private static final Log LOG = Log.getLogger(FileWatcher.class.getName());
    private static final List<Runnable> WATCHES = new CopyOnWriteArrayList<Runnable>();

    static {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                WATCHES.forEach(Runnable::run);
            }
        }, "file-watcher");
        t.setDaemon(true);
        t.start();
    }

    private FileWatcher() {
    }

    /**
     * About every 500 ms, looks whether the file (a folder: any file in it) has changed since the last look, and
     * if so runs onChange on the watcher's thread, or ends the watch when alive no longer holds. file is resolved
     * at each look.
     */
    public static void watch(Supplier<File> file, BooleanSupplier alive, Runnable onChange) {
        final String[] last = { stamp(file.get()) };
        WATCHES.add(new Runnable() {
            public void run() {
                String now = stamp(file.get());
                if (now.equals(last[0])) {
                    return;
                }
                last[0] = now;
                if (!alive.getAsBoolean()) {
                    WATCHES.remove(this);
                    return;
                }
                try {
                    onChange.run();
                } catch (RuntimeException e) {
                    LOG.error("cannot apply the change of " + file.get(), e);
                }
            }
        });
    }

    /** Like watch, for {@code <standin.home>/device.properties}: hands its keys to onChange after each change. */
    public static void watchDevice(BooleanSupplier alive, Consumer<Properties> onChange) {
        File f = new File(System.getProperty("standin.home", "standin-data"), "device.properties");
        watch(() -> f, alive, () -> {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                LOG.warning("cannot read " + f + ": " + e);
            }
            onChange.accept(p);
        });
    }

    private static String stamp(File f) {
        File[] files = f.listFiles();
        if (files == null) {
            return f + " " + f.lastModified() + " " + f.length();
        }
        Arrays.sort(files);
        StringBuilder sb = new StringBuilder();
        for (File child : files) {
            sb.append(stamp(child)).append('\n');
        }
        return sb.toString();
    }
}
