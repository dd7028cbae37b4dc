// Stand-in for the audio SDK's reader sync file: one properties file per title under <standin.home>/sync/.
package com.amazon.audible.sdk.hushpuppy.syncfile.impl;

import com.amazon.ebook.util.log.Log;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class SyncFileController {

    private static final Log LOG = Log.getLogger(SyncFileController.class.getName());
    private static final SyncFileController INSTANCE = new SyncFileController();

    public static SyncFileController getInstance() {
        return INSTANCE;
    }

    /** Deletes the title's sync file if present. */
    public synchronized void deleteSyncFile(String asin) {
        try {
            Files.deleteIfExists(syncFile(asin));
        } catch (IOException e) {
            LOG.error("deleteSyncFile " + asin, e);
        }
    }

    /** Writes the position and the time to the title's sync file. */
    public synchronized void writeSyncPosition(String asin, int positionMillis) {
        Path target = syncFile(asin);
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        Properties props = new Properties();
        props.setProperty("position", String.valueOf(positionMillis));
        props.setProperty("time", String.valueOf(System.currentTimeMillis()));
        try {
            Files.createDirectories(target.getParent());
            try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                props.store(out, null);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOG.error("writeSyncPosition " + asin, e);
        }
    }

    private static Path syncFile(String asin) {
        return Paths.get(System.getProperty("standin.home", "standin-data"), "sync", asin + ".properties");
    }
}
