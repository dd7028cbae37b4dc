// Stand-in for the audio SDK's annotation store: bookmarks and last positions in one Properties file per title.
package com.amazon.audible.sdk.annotations.repository.impl;

import com.amazon.audible.sdk.annotations.domain.AnnotationType;
import com.amazon.audible.sdk.annotations.domain.AudibleBookmark;
import com.amazon.audible.sdk.annotations.domain.AudibleLPH;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.kindle.restricted.runtime.FileWatcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Keeps {@code <standin.home>/annotations/<ASIN>.properties}. All methods lock on this instance;
 * AudibleAnnotationsManager holds the same lock around its read-modify-write. When another writer changes a
 * title's file, publishes BOOKMARKS_UPDATED if its bookmarks changed and REMOTE_LPH_AVAILABLE if it got a new
 * remote LPH.
 */
public class AudibleAnnotationsRepository {
    private static final String BOOKMARKS = "bookmark.";
    private static final String REMOTE = "lph." + AnnotationType.REMOTE_LPH + ".";
    private static final AudibleAnnotationsRepository INSTANCE = new AudibleAnnotationsRepository();

    /** The bookmark and remote LPH entries of each file as this store last read or wrote them, by file and prefix. */
    private final Map<String, String> known = new HashMap<>();

    public static AudibleAnnotationsRepository getInstance() {
        return INSTANCE;
    }

    private AudibleAnnotationsRepository() {
        FileWatcher.watch(AudibleAnnotationsRepository::dir, () -> true, this::changedElsewhere);
    }

    /** Publishes what another writer changed in a title's bookmarks or remote LPH since this store last saw it. */
    private synchronized void changedElsewhere() {
        File[] files = dir().listFiles((dir, name) -> name.endsWith(".properties"));
        for (File f : files == null ? new File[0] : files) {
            String asin = f.getName().replace(".properties", "");
            Properties p = load(asin);
            String bookmarks = part(p, BOOKMARKS);
            String remote = part(p, REMOTE);
            if (!bookmarks.equals(known.put(f + BOOKMARKS, bookmarks))) {
                AudibleNotificationService.getInstance().publish(
                        new NotificationEvent(EventType.BOOKMARKS_UPDATED, asin, null));
            }
            if (!remote.equals(known.put(f + REMOTE, remote)) && !remote.isEmpty()) {
                AudibleNotificationService.getInstance().publish(
                        new NotificationEvent(EventType.REMOTE_LPH_AVAILABLE, asin, null));
            }
        }
    }

    /** The entries under that prefix, sorted, one key=value a line. */
    private static String part(Properties p, String prefix) {
        return new TreeMap<>(p).entrySet().stream().filter(e -> e.getKey().toString().startsWith(prefix))
                .map(Object::toString).collect(Collectors.joining("\n"));
    }

    /** The title's bookmarks, read afresh and sorted by position; empty if there is no file. */
    public synchronized List<AudibleBookmark> getBookmarks(String asin) {
        Properties p = load(asin);
        List<AudibleBookmark> list = new ArrayList<>();
        for (int n = 0; p.getProperty("bookmark." + n + ".position") != null; n++) {
            String key = "bookmark." + n + ".";
            list.add(new AudibleBookmark(asin, Long.parseLong(p.getProperty(key + "position")),
                    p.getProperty(key + "note"), new Date(Long.parseLong(p.getProperty(key + "created"))),
                    new Date(Long.parseLong(p.getProperty(key + "modified")))));
        }
        list.sort(Comparator.comparingLong(AudibleBookmark::getStartPosition));
        return list;
    }

    /** Stand-in only: replaces all bookmarks of the title (used by AudibleAnnotationsManager). */
    public synchronized void saveBookmarks(String asin, List<AudibleBookmark> bookmarks) {
        Properties p = load(asin);
        p.keySet().removeIf(k -> k.toString().startsWith("bookmark."));
        for (int n = 0; n < bookmarks.size(); n++) {
            AudibleBookmark b = bookmarks.get(n);
            String key = "bookmark." + n + ".";
            p.setProperty(key + "position", String.valueOf(b.getStartPosition()));
            if (b.getNote() != null) {
                p.setProperty(key + "note", b.getNote());
            }
            p.setProperty(key + "created", String.valueOf(b.getCreationDate().getTime()));
            p.setProperty(key + "modified", String.valueOf(b.getDate().getTime()));
        }
        store(asin, p, BOOKMARKS);
    }

    /** The stored LPH of that type, read afresh; null if there is none. */
    public synchronized AudibleLPH getLph(String asin, AnnotationType type) {
        Properties p = load(asin);
        String key = "lph." + type + ".";
        String pos = p.getProperty(key + "position");
        if (pos == null) {
            return null;
        }
        String accessed = p.getProperty(key + "accessed");
        return new AudibleLPH(asin, Long.parseLong(pos), p.getProperty(key + "device"),
                new Date(Long.parseLong(p.getProperty(key + "created"))),
                accessed == null ? null : new Date(Long.parseLong(accessed)));
    }

    public synchronized void removeLph(String asin, AnnotationType type) {
        if (!file(asin).exists()) {
            return;
        }
        Properties p = load(asin);
        p.keySet().removeIf(k -> k.toString().startsWith("lph." + type + "."));
        store(asin, p, "lph." + type + ".");
    }

    /** Stand-in only: creates or updates the LPH (creation date kept, access date now, this device). */
    public synchronized void saveLph(String asin, AnnotationType type, long position) {
        Properties p = load(asin);
        String key = "lph." + type + ".";
        String now = String.valueOf(System.currentTimeMillis());
        p.setProperty(key + "position", String.valueOf(position));
        p.setProperty(key + "device", deviceName());
        p.setProperty(key + "created", p.getProperty(key + "created", now));
        p.setProperty(key + "accessed", now);
        store(asin, p, key);
    }

    private static String deviceName() {
        String name = System.getProperty("audible.standin.device");
        if (name != null) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "stand-in device";
        }
    }

    private static File dir() {
        return new File(System.getProperty("standin.home", "standin-data"), "annotations");
    }

    private static File file(String asin) {
        return new File(dir(), asin + ".properties");
    }

    /** Reads the title's file; the first read of a file also makes it known. */
    private Properties load(String asin) {
        Properties p = new Properties();
        File f = file(asin);
        if (f.exists()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                p.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        known.computeIfAbsent(f + BOOKMARKS, k -> part(p, BOOKMARKS));
        known.computeIfAbsent(f + REMOTE, k -> part(p, REMOTE));
        return p;
    }

    /** Writes to a tmp file, then moves it over the target; the entries under prefix become known. */
    private void store(String asin, Properties p, String prefix) {
        Path target = file(asin).toPath();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            Files.createDirectories(target.getParent());
            try (OutputStream out = Files.newOutputStream(tmp)) {
                p.store(out, null);
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            known.put(file(asin) + prefix, part(p, prefix));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
