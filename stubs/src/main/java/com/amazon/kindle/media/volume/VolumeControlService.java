// Stand-in for the e-reader framework's volume service: a 0..16 level kept in the stand-in preferences.
package com.amazon.kindle.media.volume;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.util.AudiblePreferences;

public class VolumeControlService {

    private static final Log LOG = Log.getLogger(VolumeControlService.class.getName());
    private static final int MAX = 16;
    private static final int DEFAULT = 8;
    private static final String KEY = "volume";

    private final List<VolumeControlListener> listeners = new CopyOnWriteArrayList<VolumeControlListener>();
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "volume-notifier");
        t.setDaemon(true);
        return t;
    });
    private volatile int current;

    public VolumeControlService() {
        String saved = AudiblePreferences.getInstance().getProperty(KEY);
        current = (saved == null) ? DEFAULT : Integer.parseInt(saved);
    }

    public int getMaxVolume() {
        return MAX;
    }

    public int getDefaultVolume() {
        return DEFAULT;
    }

    public int getCurrentVolume() {
        return current;
    }

    /** Throws outside 0..max; listeners are told only when the level changes. */
    public void setCurrentVolume(int v) throws VolumeControlException {
        if (v < 0 || v > MAX) {
            throw new VolumeControlException("volume " + v + " outside 0.." + MAX);
        }
        if (v == current) {
            return;
        }
        current = v;
        AudiblePreferences.getInstance().setProperty(KEY, Integer.toString(v));
        LOG.info("volume " + v);
        final VolumeControlEvent event = new VolumeControlEvent(this);
        notifier.execute(() -> {
            for (VolumeControlListener l : listeners) {
                try {
                    l.onVolumeChanged(event);
                } catch (RuntimeException e) {
                    LOG.error("volume listener failed", e);
                }
            }
        });
    }

    public void addVolumeControlListener(VolumeControlListener l) {
        listeners.add(l);
    }

    public void removeVolumeControlListener(VolumeControlListener l) {
        listeners.remove(l);
    }
}
