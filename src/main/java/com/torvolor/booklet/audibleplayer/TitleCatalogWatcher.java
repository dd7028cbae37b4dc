package com.torvolor.booklet.audibleplayer;

import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.thread.ThreadPool;
import com.amazon.kindle.content.catalog.CatalogChangeEvent;
import com.amazon.kindle.content.catalog.CatalogChangeListener;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Watch titles in catalog, and monitor for when a given title is available
 */
public class TitleCatalogWatcher implements CatalogChangeListener {
    private static final Log LOG = Log.getLogger(TitleCatalogWatcher.class.getName());

    /**
     * Single-shot limit on how long the catalog is watched.
     */
    private static final int TIMER_DELAY_MS = 30000; // 30 second timer

    /**
     * AudibleBooklet instance parent booklet
     */
    private final AudibleBooklet booklet;

    /**
     * title asin to watch
     */
    private final String asin;

    /**
     * Listener for watch monitor
     */
    private final TitleCatalogWatcherListener listener;

    /**
     * Timer that governs total length of watch
     */
    private Timer timer;

    /**
     * registration status for CatalogChangeListener change listener
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);

    /**
     * set by stopWatch, so the start task does not register or start the timer after a stop
     */
    private boolean stopped;

    /**
     * @param booklet parent booklet
     * @param asin to monitor
     * @param listener to receive updates on monitor
     */
    public TitleCatalogWatcher(AudibleBooklet booklet, String asin, TitleCatalogWatcherListener listener) {
        this.booklet = booklet;
        this.asin = asin;
        this.listener = listener;

        // The watch starts from the constructor, so the listener must be ready for callbacks
        // before construction returns. asin is also the lock object, so it must not be null.
        startWatch();
    }

    /**
     * Stop catalog watch, clean up listeners and timers
     */
    public void stopWatch() {
        // Can be called repeatedly, including from inside checkItemAvailable or the timer
        // callback, because the lock is reentrant.
        synchronized (asin) {
            stopped = true;
            unregisterCatalogChangeListener();

            if (timer != null) {
                timer.stop();
                timer = null;
            }
        }
    }

    @Override
    public void catalogChanged(final CatalogChangeEvent event) {
        if (event.getChange() != CatalogChangeEvent.Change.ENTRIES_UPDATED) {
            return;
        }

        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Rechecked under the lock because stopWatch may have run while this task was
                // queued.
                synchronized (asin) {
                    if (!registered.get()) {
                        return;
                    }

                    checkItemAvailable();
                }
            }
        }, "TitleCatalogWatcher: catalogChanged");
    }

    private void registerCatalogChangeListener() {
        if (registered.get()) {
            return;
        }
        CatalogService catalogService = (CatalogService) booklet.getBookletContext().getService(
            CatalogService.class);
        if (catalogService == null) {
            LOG.error("registerCatalogChangeListener: catalogService is null");
            throw new RuntimeException("registerCatalogChangeListener: catalogService is null");
        }
        catalogService.addCatalogChangeListener(this);
        registered.set(true);
    }

    private void unregisterCatalogChangeListener() {
        if (!registered.get()) {
            return;
        }

        CatalogService catalogService = (CatalogService) booklet.getBookletContext().getService(
            CatalogService.class);
        if (catalogService == null) {
            LOG.error("unregisterCatalogChangeListener: catalogService is null");
            throw new RuntimeException("unregisterCatalogChangeListener: catalogService is null");
        }
        catalogService.removeCatalogChangeListener(this);
        registered.set(false);
    }

    private boolean checkItemAvailable() {
        // A found item ends the watch here, and onItemAvailable is posted to the event thread.
        final CatalogItem item = booklet.getCatalogUtils().findEntryByAsin(asin);

        if (item == null) {
            return false;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                listener.onItemAvailable(item);
            }
        });

        stopWatch();

        return true;
    }

    private void startWatch() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (checkItemAvailable()) {
                    return;
                }

                // onItemMissing is called on this pool thread, not the event thread.
                listener.onItemMissing();

                // Registered after the first check. The timer's final check also catches an item
                // that appeared in between. Under the lock, so a stop in between is not undone.
                synchronized (asin) {
                    if (stopped) {
                        return;
                    }
                    registerCatalogChangeListener();

                    if (timer == null) {
                        // The Swing Timer fires once on the event thread after 30 s. It checks one
                        // last time, then reports a timeout and stops the watch.
                        timer = new Timer(TIMER_DELAY_MS, new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                synchronized (asin) {
                                    if (stopped || checkItemAvailable()) {
                                        return;
                                    }
                                    listener.onWatchTimeout();
                                    stopWatch();
                                }
                            }
                        });
                        timer.setRepeats(false);
                        timer.start();
                    }
                }
            }
        }, "TitleCatalogWatcher: startWatch");
    }

    /** 
     * Listener class for title catalog watching
     */
    public static interface TitleCatalogWatcherListener {
        public void onItemMissing();

        public void onItemAvailable(CatalogItem item);

        public void onWatchTimeout();
    }
}
