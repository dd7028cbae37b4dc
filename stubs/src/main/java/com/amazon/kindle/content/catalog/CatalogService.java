// Stand-in for the e-reader framework's catalog service: an in-memory catalog kept in step with catalog.json.
package com.amazon.kindle.content.catalog;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.runtime.FileWatcher;
import com.amazon.kindle.restricted.runtime.Framework;

public class CatalogService {

    private static final Log LOG = Log.getLogger(CatalogService.class.getName());

    /** Keys in the order they are written back. */
    private static final String[] KEYS = { "id", "cdeKey", "cdeType", "title", "location",
            "isArchived", "isDownloading", "downloadSource" };

    private final File file;
    private final List<CatalogEntry> entries = new ArrayList<CatalogEntry>();
    /** The properties of each entry as catalog.json held them when last read or written, by id. */
    private final Map<String, Map<String, Object>> onDisk = new HashMap<String, Map<String, Object>>();
    private final List<CatalogChangeListener> listeners = new CopyOnWriteArrayList<CatalogChangeListener>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "catalog-notifier");
        t.setDaemon(true);
        return t;
    });

    public CatalogService() {
        file = new File(System.getProperty("standin.home", "standin-data"), "catalog.json");
        entries.addAll(read());
        remember();
        LOG.info("loaded " + entries.size() + " catalog entries from " + file);
        FileWatcher.watch(() -> file, () -> Framework.getService(CatalogService.class) == this, this::reload);
    }

    public void addCatalogChangeListener(CatalogChangeListener l) {
        listeners.add(l);
    }

    public void removeCatalogChangeListener(CatalogChangeListener l) {
        listeners.remove(l);
    }

    /**
     * Stand-in only: the entries matching p (null = all), sorted by order (null = catalog order),
     * at most max of them (max <= 0 = all). Never null.
     */
    public synchronized CatalogEntry[] query(Predicate p, Comparator<CatalogEntry> order, int max) {
        List<CatalogEntry> found = new ArrayList<CatalogEntry>();
        for (CatalogEntry e : entries) {
            if (p == null || p.matches(e)) {
                found.add(e);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        if (max > 0 && found.size() > max) {
            found = found.subList(0, max);
        }
        return found.toArray(new CatalogEntry[0]);
    }

    /** Stand-in only: adds the entry or replaces the one with the same id, saves, fires ENTRIES_UPDATED. */
    public void addOrUpdate(CatalogEntry e) {
        update(e, true);
    }

    private void update(CatalogEntry e, boolean save) {
        synchronized (this) {
            int i = indexOf(e);
            if (i >= 0) {
                entries.set(i, e);
            } else {
                entries.add(e);
            }
            if (save) {
                save();
            }
        }
        fire(CatalogChangeEvent.Change.ENTRIES_UPDATED, e);
    }

    /** Applies the entries that another writer added to catalog.json or changed there. */
    private void reload() {
        List<CatalogEntry> changed = new ArrayList<CatalogEntry>();
        synchronized (this) {
            for (CatalogEntry e : read()) {
                if (!e.getProperties().equals(onDisk.put(e.getId(), e.getProperties()))) {
                    changed.add(e);
                }
            }
        }
        if (!changed.isEmpty()) {
            LOG.info(file + " changed: " + changed.size() + " entries added or changed");
        }
        for (CatalogEntry e : changed) {
            update(e, false);
        }
    }

    private int indexOf(CatalogEntry e) {
        for (int i = 0; i < entries.size(); i++) {
            CatalogEntry other = entries.get(i);
            if (other == e || (other.getId() != null && other.getId().equals(e.getId()))) {
                return i;
            }
        }
        return -1;
    }

    private void fire(CatalogChangeEvent.Change change, CatalogEntry e) {
        final CatalogChangeEvent event = new CatalogChangeEvent(change, new CatalogEntry[] { e });
        notifier.execute(() -> {
            for (CatalogChangeListener l : listeners) {
                try {
                    l.catalogChanged(event);
                } catch (RuntimeException ex) {
                    LOG.error("catalog listener failed", ex);
                }
            }
        });
    }

    /** The entries in catalog.json; none if it is missing or cannot be read. */
    private List<CatalogEntry> read() {
        List<CatalogEntry> read = new ArrayList<CatalogEntry>();
        if (!file.isFile()) {
            LOG.info("no catalog at " + file);
            return read;
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            for (Object o : (JSONArray) new JSONParser().parse(in)) {
                JSONObject json = (JSONObject) o;
                CatalogItem item = new CatalogItem();
                for (String key : KEYS) {
                    item.setProperty(key, json.get(key));
                }
                for (Object key : json.keySet()) {
                    item.setProperty((String) key, json.get(key));
                }
                read.add(item);
            }
            return read;
        } catch (Exception e) {
            LOG.error("cannot read " + file, e);
            return new ArrayList<CatalogEntry>();
        }
    }

    private void remember() {
        onDisk.clear();
        for (CatalogEntry e : entries) {
            onDisk.put(e.getId(), e.getProperties());
        }
    }

    private void save() {
        StringBuilder sb = new StringBuilder("[\n");
        for (int i = 0; i < entries.size(); i++) {
            Map<String, Object> props = entries.get(i).getProperties();
            sb.append("  ").append(JSONValue.toJSONString(props).replace("\\/", "/")).append(i + 1 < entries.size() ? ",\n" : "\n");
        }
        sb.append("]\n");
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
            remember();
        } catch (IOException e) {
            LOG.error("cannot write " + file, e);
        }
    }
}
