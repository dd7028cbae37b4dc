// Stand-in for the e-reader framework's transfer service: a download queue that copies local "cloud" files.
package com.amazon.kindle.restricted.net.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.amazon.audible.sdk.audiblefile.AudibleMetadataHelper;
import com.amazon.audible.sdk.notification.domain.EventType;
import com.amazon.audible.sdk.notification.domain.NotificationEvent;
import com.amazon.audible.sdk.notification.services.AudibleNotificationService;
import com.amazon.audible.sdk.todo.handler.ProgressiveFileDownloadEvent;
import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.net.Wireless;
import com.amazon.kindle.restricted.runtime.Framework;

/**
 * One transfer runs at a time, lowest priority number first. The worker copies the item's download
 * source to {@code <standin.home>/downloads/<name>} in 256 KiB steps, about 10 steps a second, and
 * posts a TransferStatus to the listeners at each step and status change.
 * Without a network connection transfers wait in status 2; when the free space
 * ({@code standin.free.bytes}) is below what is left to copy they are DEFERRED (6) with reason 1.
 * An item with a {@code downloadError} property fails at once with status 9 (ERROR) and that text as
 * the server's response body.
 * Finished transfers stay in the map with status 8.
 */
public class TransferService {

    private static final Log LOG = Log.getLogger(TransferService.class.getName());
    private static final int CHUNK = 256 * 1024;
    private static final long STEP_MILLIS = 100;
    private static final long POLL_MILLIS = 300;

    private final Map<String, Transfer> transfers = new LinkedHashMap<String, Transfer>();
    private final List<TransferListener> listeners = new CopyOnWriteArrayList<TransferListener>();
    private volatile long freeBytes;
    private final Object postLock = new Object();
    private Transfer current;
    private int nextId = 1;

    public TransferService() {
        String free = System.getProperty("standin.free.bytes");
        freeBytes = (free == null || free.trim().isEmpty()) ? Long.MAX_VALUE : Long.parseLong(free.trim());
        Thread worker = new Thread(this::work, "transfer-worker");
        worker.setDaemon(true);
        worker.start();
    }

    /** A snapshot map id -> Transfer. */
    @SuppressWarnings("rawtypes")
    public synchronized Map getTransfers() {
        return new LinkedHashMap<String, Transfer>(transfers);
    }

    public void addTransferListener(TransferListener l) {
        listeners.add(l);
    }

    public void removeTransferListener(TransferListener l) {
        listeners.remove(l);
    }

    /** Stops the transfer, deletes the partial file, posts status 1000 and forgets it. */
    public boolean cancelTransfer(Transfer t) {
        boolean running;
        synchronized (this) {
            Transfer known = (t == null) ? null : transfers.get(t.id);
            if (known == null || known.status == 8) {
                return false;
            }
            transfers.remove(t.id);
            t.cancelled = true;
            running = (t == current);
            notifyAll();
        }
        if (!running) {
            finishCancel(t); // a running transfer is cleaned up by the worker
        }
        return true;
    }

    /** Replaces the transfer's fields; a waiting transfer is requeued at the new priority. */
    public synchronized boolean modifyTransfer(Transfer t, int priority, String url, String path, String title,
            String clientData) {
        Transfer known = (t == null) ? null : transfers.get(t.id);
        if (known == null || known.status == 8) {
            return false;
        }
        t.priority = priority;
        t.url = url;
        t.path = path;
        t.title = title;
        t.clientData = clientData;
        notifyAll();
        return true;
    }

    /** Stand-in only: queues a download of the item's downloadSource; null if it has none. */
    public Transfer enqueue(CatalogItem item, int priority, String clientData) {
        String src = CatalogEntry.resolve((String) item.getProperty("downloadSource"));
        if (src == null) {
            return null;
        }
        File dest = new File(new File(System.getProperty("standin.home", "standin-data"), "downloads"),
                new File(src).getName());
        Transfer t;
        synchronized (this) {
            t = new Transfer("t" + (nextId++), item, priority, src, dest.getAbsolutePath(),
                    (String) item.getProperty("title"), clientData);
            t.contentLength = new File(src).length();
            transfers.put(t.id, t);
            notifyAll();
        }
        LOG.info("enqueued " + t + " from " + src);
        post(t);
        return t;
    }

    /** Stand-in only: the free space compared with each transfer's remaining size. */
    public void setFreeBytes(long bytes) {
        freeBytes = bytes;
    }

    private void work() {
        while (true) {
            try {
                run(awaitNext());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Waits for a transfer that can run; updates the waiting ones to status 1, 2 or 6. */
    private Transfer awaitNext() throws InterruptedException {
        while (true) {
            List<Transfer> changed = new ArrayList<Transfer>();
            Transfer next = null;
            synchronized (this) {
                boolean online = isOnline();
                List<Transfer> waiting = new ArrayList<Transfer>();
                for (Transfer t : transfers.values()) {
                    if (t.status == 1 || t.status == 2 || t.status == 6) {
                        waiting.add(t);
                    }
                }
                waiting.sort(Comparator.comparingInt(Transfer::getPriority));
                for (Transfer t : waiting) {
                    if (!online) {
                        setStatus(t, 2, 0, changed);
                    } else if (t.contentLength - t.bytesDownloaded > freeBytes) {
                        setStatus(t, 6, 1, changed);
                    } else if (next == null) {
                        next = t;
                        current = t;
                        setStatus(t, 3, 0, changed);
                    } else {
                        setStatus(t, 1, 0, changed);
                    }
                }
            }
            for (Transfer t : changed) {
                post(t);
            }
            if (next != null) {
                return next;
            }
            synchronized (this) {
                wait(POLL_MILLIS); // also picks up network and free-space changes
            }
        }
    }

    private void run(Transfer t) throws InterruptedException {
        Object serverError = t.item.getProperty("downloadError");
        if (serverError != null) {
            synchronized (this) {
                current = null;
                t.status = 9;
                t.responseBody = serverError.toString();
                updateItem(t, false);
            }
            post(t);
            return;
        }
        File dest = new File(t.path);
        dest.getParentFile().mkdirs();
        boolean aax = t.path.toLowerCase().endsWith(".aax");
        try (InputStream in = new FileInputStream(t.url); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[CHUNK];
            t.bytesDownloaded = 0;
            while (!t.cancelled) {
                if (!isOnline()) {
                    if (t.status != 2) {
                        t.status = 2;
                        post(t);
                    }
                    Thread.sleep(POLL_MILLIS);
                    continue;
                }
                int n = in.readNBytes(buf, 0, CHUNK);
                if (n <= 0) {
                    break;
                }
                out.write(buf, 0, n);
                out.flush();
                t.bytesDownloaded += n;
                t.status = 5;
                if (aax) {
                    publishProgress(t); // the audio SDK takes in each chunk; the transfer reports it a moment later
                }
                Thread.sleep(STEP_MILLIS / 2);
                post(t);
                Thread.sleep(STEP_MILLIS / 2);
            }
        } catch (IOException e) {
            LOG.error("transfer failed: " + t, e);
            synchronized (this) {
                current = null;
                t.status = 0;
                updateItem(t, false);
            }
            post(t);
            return;
        }
        boolean cancelled;
        synchronized (this) {
            current = null;
            cancelled = t.cancelled;
            if (!cancelled) {
                updateItem(t, true);
                t.status = 8;
            }
        }
        if (cancelled) {
            finishCancel(t);
        } else {
            LOG.info("transfer complete: " + t + " -> " + t.path);
            post(t);
        }
    }

    private void finishCancel(Transfer t) {
        new File(t.path).delete();
        t.status = 1000;
        updateItem(t, false);
        LOG.info("transfer cancelled: " + t);
        post(t);
    }

    /** Clears isDownloading; on completion also sets location=path and isArchived=false. */
    private void updateItem(Transfer t, boolean complete) {
        if (complete) {
            t.item.setProperty("location", t.path);
            t.item.setProperty("isArchived", Boolean.FALSE);
        }
        t.item.setProperty("isDownloading", Boolean.FALSE);
        CatalogService catalog = (CatalogService) Framework.getService(CatalogService.class);
        if (catalog != null) {
            catalog.addOrUpdate(t.item);
        }
    }

    /** Tells the audio SDK how much of the growing .aax can be played, and waits until its listeners have run. */
    private void publishProgress(Transfer t) {
        try {
            long buffered = AudibleMetadataHelper.getAudibleFileMetadata(t.path).getMaxBufferedTime();
            String asin = t.item.getCDEKey();
            AudibleNotificationService.getInstance().publish(new NotificationEvent(EventType.PROGRESSIVE_DOWNLOAD,
                    asin, new ProgressiveFileDownloadEvent(asin, t.path, buffered))).get();
        } catch (Exception e) {
            LOG.warning("no progressive download event for " + t.path + ": " + e);
        }
    }

    private static boolean isOnline() {
        Wireless w = (Wireless) Framework.getService(Wireless.class);
        return w == null || (w.isWirelessEnabled() && w.getConnectionState() != 0);
    }

    private static void setStatus(Transfer t, int status, int deferReason, List<Transfer> changed) {
        if (t.status != status || t.deferReason != deferReason) {
            t.status = status;
            t.deferReason = deferReason;
            changed.add(t);
        }
    }

    /** Posts a snapshot taken at posting time, so the last status a listener sees is the current one. */
    private void post(Transfer t) {
        synchronized (postLock) {
            TransferStatus s = new TransferStatus(t);
            for (TransferListener l : listeners) {
                try {
                    l.onTransferStatusChanged(s);
                } catch (RuntimeException e) {
                    LOG.error("transfer listener failed", e);
                }
            }
        }
    }
}
