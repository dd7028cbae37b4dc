// Stand-in for the audio SDK's licence activation: it always refuses and contacts no server.
package com.amazon.audible.sdk.activation;

import com.amazon.ebook.util.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AudibleActivationService {
    private static final Log LOG = Log.getLogger("AudibleActivationService");
    private static final String REASON = "licence activation is not available in the stand-in";
    private static final AudibleActivationService INSTANCE = new AudibleActivationService();

    private final List<AudibleActivationListener> listeners = new CopyOnWriteArrayList<>();

    public static AudibleActivationService getInstance() {
        return INSTANCE;
    }

    private AudibleActivationService() {
    }

    public void addListener(AudibleActivationListener l) {
        listeners.add(l);
    }

    public void removeListener(AudibleActivationListener l) {
        listeners.remove(l);
    }

    /** Refuses: calls onError on the listeners registered now, from a new daemon thread. */
    public void activate() {
        LOG.info("activate: refused, " + REASON);
        final List<AudibleActivationListener> targets = new ArrayList<>(listeners);
        Thread t = new Thread(() -> {
            for (AudibleActivationListener l : targets) {
                l.onError(REASON);
            }
        }, "activation-refusal");
        t.setDaemon(true);
        t.start();
    }
}
