// Stand-in for the e-reader framework's inter-process bus target: the app manager's "backward" property and events.
package com.amazon.kindle.util.lipc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.restricted.runtime.Framework;

public class LipcTarget {

    private static final Log LOG = Log.getLogger(LipcTarget.class.getName());
    private static final String APP_MANAGER = "com.torvolor.appmgrd";
    private static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "lipc-notifier");
        t.setDaemon(true);
        return t;
    });

    private final String name;
    private final List<LipcEventListener> listeners = new CopyOnWriteArrayList<LipcEventListener>();

    LipcTarget(String name) {
        this.name = name;
    }

    /** Only the app manager's "backward" is known: it navigates back. Anything else throws. */
    public void setProperty(String property, int value) throws LipcException {
        if (APP_MANAGER.equals(name) && "backward".equals(property)) {
            LOG.info(name + "." + property + " = " + value);
            Framework.navigateBack();
        } else {
            throw new LipcException("unknown property " + name + "." + property);
        }
    }

    public void addLipcEventListener(LipcEventListener l) throws LipcException {
        listeners.add(l);
    }

    public void removeLipcEventListener(LipcEventListener l) throws LipcException {
        listeners.remove(l);
    }

    /** Stand-in only: delivers the named event to this target's listeners on the bus thread. */
    public void fireEvent(String eventName) {
        LOG.info(name + " event " + eventName);
        final LipcEvent event = new LipcEvent(eventName);
        NOTIFIER.execute(() -> {
            for (LipcEventListener l : listeners) {
                try {
                    l.onLipcEvent(event);
                } catch (RuntimeException e) {
                    LOG.error("lipc listener failed", e);
                }
            }
        });
    }
}
