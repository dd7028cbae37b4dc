// Stand-in for the e-reader framework's shared preferences: key/value pairs saved to audible.properties.
package com.amazon.kindle.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import com.amazon.ebook.util.log.Log;

public class AudiblePreferences {

    private static final Log LOG = Log.getLogger(AudiblePreferences.class.getName());
    private static AudiblePreferences instance;

    private final File file;
    private final Properties props = new Properties();

    private AudiblePreferences(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                LOG.error("cannot read " + file, e);
            }
        }
    }

    /** The preferences of the current standin.home (a new folder gives a new instance). */
    public static synchronized AudiblePreferences getInstance() {
        File f = new File(System.getProperty("standin.home", "standin-data"), "audible.properties");
        if (instance == null || !instance.file.equals(f)) {
            instance = new AudiblePreferences(f);
        }
        return instance;
    }

    /** Sets the value and saves the file. */
    public synchronized void setProperty(String key, String value) {
        props.setProperty(key, value);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "stand-in preferences");
        } catch (IOException e) {
            LOG.error("cannot write " + file, e);
        }
    }

    /** Stand-in only. */
    public synchronized String getProperty(String key) {
        return props.getProperty(key);
    }
}
