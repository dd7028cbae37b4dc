// Stand-in for the audio SDK's notification service: per-type subscribers, events delivered in order on one daemon thread.
package com.amazon.audible.sdk.notification.services;

import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.domain.NotificationListener;
import com.amazon.ebook.util.log.Log;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AudibleNotificationService {

    private static final Log LOG = Log.getLogger(AudibleNotificationService.class.getName());
    private static final AudibleNotificationService INSTANCE = new AudibleNotificationService();

    private final Map<EventType, CopyOnWriteArrayList<NotificationListener>> listeners = new ConcurrentHashMap<>();
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "notification-events");
        t.setDaemon(true);
        return t;
    });

    public static AudibleNotificationService getInstance() {
        return INSTANCE;
    }

    /** Adds the listener under each type, once per type. */
    public void subscribe(NotificationListener l, EventType[] types) {
        for (EventType type : types) {
            listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).addIfAbsent(l);
        }
    }

    public void unsubscribe(NotificationListener l, EventType[] types) {
        for (EventType type : types) {
            CopyOnWriteArrayList<NotificationListener> list = listeners.get(type);
            if (list != null) {
                list.remove(l);
            }
        }
    }

    /** Queues the event for every listener subscribed to its type; the Future completes once they have run. */
    public Future<?> publish(final NotificationEvent e) {
        return dispatcher.submit(() -> {
            CopyOnWriteArrayList<NotificationListener> list = listeners.get(e.getEventType());
            if (list == null) {
                return;
            }
            for (NotificationListener l : list) {
                try {
                    l.onEvent(e);
                } catch (RuntimeException ex) {
                    LOG.error("listener failed on " + e, ex);
                }
            }
        });
    }
}
