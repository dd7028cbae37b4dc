// Stand-in for the e-reader framework's wireless service: a simulated radio and connection, set by property or file.
package com.amazon.kindle.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.runtime.FileWatcher;
import com.amazon.kindle.restricted.runtime.Framework;

/**
 * Connection states: 0 = none, 1 = WAN, 2 = Wi-Fi. The radio starts on; the connection starts as Wi-Fi
 * unless system property {@code standin.wifi} is false. When {@code <standin.home>/device.properties} changes,
 * its {@code standin.wifi} (if given) connects or drops the connection.
 */
public class Wireless {

    private static final Log LOG = Log.getLogger(Wireless.class.getName());

    private final List<WirelessListener> listeners = new CopyOnWriteArrayList<WirelessListener>();
    private final ScheduledExecutorService notifier = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "wireless-notifier");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean enabled = true;
    private volatile int state;

    public Wireless() {
        state = Boolean.parseBoolean(System.getProperty("standin.wifi", "true")) ? 2 : 0;
        FileWatcher.watchDevice(() -> Framework.getService(Wireless.class) == this, p -> {
            String wifi = p.getProperty("standin.wifi");
            if (wifi != null && Boolean.parseBoolean(wifi) != (state == 2)) {
                setConnectionState(Boolean.parseBoolean(wifi) ? 2 : 0);
            }
        });
    }

    /** The radio switch. */
    public boolean isWirelessEnabled() {
        return enabled;
    }

    public int getConnectionState() {
        return state;
    }

    public void addWirelessListener(WirelessListener l) {
        listeners.add(l);
    }

    public void removeWirelessListener(WirelessListener l) {
        listeners.remove(l);
    }

    /** Returns at once; with the radio on and no Wi-Fi, connects to Wi-Fi about 1 s later. */
    public void requestConnection(boolean wifiRequired, int requestType) {
        LOG.info("requestConnection(wifiRequired=" + wifiRequired + ", type=" + requestType + ")");
        if (!enabled || state == 2) {
            return;
        }
        notifier.schedule(() -> {
            if (enabled && state != 2) {
                setConnectionState(2);
            }
        }, 1, TimeUnit.SECONDS);
    }

    /** Stand-in only: switches the radio; off also drops the connection. */
    public void setWirelessEnabled(boolean on) {
        enabled = on;
        if (!on) {
            state = 0;
        }
        fire();
    }

    /** Sets the connection state (0, 1 or 2). */
    private void setConnectionState(int connectionState) {
        state = connectionState;
        fire();
    }

    private void fire() {
        LOG.info("wireless: enabled=" + enabled + " state=" + state);
        final WirelessEvent event = new WirelessEvent(this, state);
        notifier.execute(() -> {
            for (WirelessListener l : listeners) {
                try {
                    l.onWirelessEvent(event);
                } catch (RuntimeException e) {
                    LOG.error("wireless listener failed", e);
                }
            }
        });
    }
}
