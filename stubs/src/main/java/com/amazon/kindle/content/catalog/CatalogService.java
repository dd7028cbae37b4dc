// Stand-in for the e-reader framework's catalog service: an in-memory catalog loaded from and saved to catalog.json.
package com.amazon.kindle.content.catalog;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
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

public class CatalogService {

    private static final Log LOG = Log.getLogger(CatalogService.class.getName());

    /** Keys in the order they are written back. */
    private static final String[] KEYS = { "id", "cdeKey", "cdeType", "title", "location",
            "isArchived", "isDownloading", "downloadSource" };

    private final File file;
    private final List<CatalogEntry> entries = new ArrayList<CatalogEntry>();
    private final List<CatalogChangeListener> listeners = new CopyOnWriteArrayList<CatalogChangeListener>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "catalog-notifier");
        t.setDaemon(true);
        return t;
    });

    public CatalogService() {
        file = new File(System.getProperty("standin.home", "standin-data"), "catalog.json");
        load();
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
        synchronized (this) {
            int i = indexOf(e);
            if (i >= 0) {
                entries.set(i, e);
            } else {
                entries.add(e);
            }
            save();
        }
        fire(CatalogChangeEvent.Change.ENTRIES_UPDATED, e);
    }

    /** Stand-in only: removes the entry with the same id, saves, fires ENTRIES_REMOVED. */
    public void remove(CatalogEntry e) {
        synchronized (this) {
            int i = indexOf(e);
            if (i < 0) {
                return;
            }
            entries.remove(i);
            save();
        }
        fire(CatalogChangeEvent.Change.ENTRIES_REMOVED, e);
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

    private void load() {
        if (!file.isFile()) {
            LOG.info("no catalog at " + file + "; starting empty");
            return;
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
                entries.add(item);
            }
            LOG.info("loaded " + entries.size() + " catalog entries from " + file);
        } catch (Exception e) {
            LOG.error("cannot read " + file, e);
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
        } catch (IOException e) {
            LOG.error("cannot write " + file, e);
        }
    }
}
