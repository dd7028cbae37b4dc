// Stand-in for the e-reader's framework: per-location state maps, kept in history.json in the state folder.
package com.amazon.kindle.booklet;

import com.amazon.ebook.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class History
{
    private static final Log LOG = Log.getLogger(History.class.getName());

    private final File file = new File(System.getProperty("standin.home", "standin-data"), "history.json");
    private final Map<String, Map> states = new HashMap<String, Map>();

    public History()
    {
        if (!file.isFile()) {
            return;
        }
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Map<?, ?> all = (Map<?, ?>) new JSONParser().parse(in);
            for (Map.Entry<?, ?> e : all.entrySet()) {
                states.put((String) e.getKey(), (Map) e.getValue());
            }
        } catch (Exception e) {
            LOG.warning("cannot read " + file, e);
        }
    }

    /** The live state of the location (query ignored), or null if none. */
    public synchronized Map getState(URI uri)
    {
        return states.get(key(uri));
    }

    public synchronized Map getOrCreateState(URI uri)
    {
        Map state = states.get(key(uri));
        if (state == null) {
            state = new HashMap();
            states.put(key(uri), state);
        }
        return state;
    }

    /** Writes all states to history.json. */
    public synchronized void save()
    {
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write(JSONObject.toJSONString(states));
        } catch (IOException e) {
            LOG.warning("cannot write " + file, e);
        }
    }

    private static String key(URI uri)
    {
        return uri.getScheme() + "://" + (uri.getAuthority() != null ? uri.getAuthority() : "")
            + (uri.getPath() != null ? uri.getPath() : "");
    }
}
