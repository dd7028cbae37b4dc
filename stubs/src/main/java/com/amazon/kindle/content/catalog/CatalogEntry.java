// Stand-in for the e-reader framework's catalog entry: a property map (id, cdeKey, cdeType, title, location, ...).
package com.amazon.kindle.content.catalog;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class CatalogEntry {

    /** Properties in catalog.json order; values are String, Boolean or null. */
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    /** A copy of all properties, for saving. */
    public synchronized Map<String, Object> getProperties() {
        return new LinkedHashMap<String, Object>(properties);
    }

    public String getId() {
        Object id = getProperty("id");
        return (id != null) ? id.toString() : (String) getProperty("cdeKey");
    }

    /** The local file as an absolute path (relative paths are resolved against standin.home), or null. */
    public String getLocation() {
        return resolve((String) getProperty("location"));
    }

    /** Resolves a catalog path against the stand-in state folder. */
    public static String resolve(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        File f = new File(path);
        if (!f.isAbsolute()) {
            f = new File(System.getProperty("standin.home", "standin-data"), path);
        }
        return f.getAbsolutePath();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + getProperties();
    }
}
