// Stand-in for the e-reader framework's transfer: one live entry of the download queue.
package com.amazon.kindle.restricted.net.transfer;

import com.amazon.kindle.content.catalog.CatalogItem;

public class Transfer {

    final String id;
    final CatalogItem item;
    volatile int status = 1;
    volatile int priority;
    volatile String url;
    volatile String path;
    volatile String title;
    volatile String clientData;
    volatile long contentLength;
    volatile long bytesDownloaded;
    volatile int deferReason;
    volatile boolean cancelled;
    volatile String responseBody;

    Transfer(String id, CatalogItem item, int priority, String url, String path, String title, String clientData) {
        this.id = id;
        this.item = item;
        this.priority = priority;
        this.url = url;
        this.path = path;
        this.title = title;
        this.clientData = clientData;
    }

    /** Status code as in TransferStatus. */
    public int getStatus() {
        return status;
    }

    public String getClientData() {
        return clientData;
    }

    public int getPriority() {
        return priority;
    }

    /** The destination file. */
    public String getPath() {
        return path;
    }

    /** Total bytes (the source file's size). */
    public long getContentLength() {
        return contentLength;
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /** 0 = none, 1 = insufficient space. */
    public int getDeferReason() {
        return deferReason;
    }

    /** The download source. */
    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "Transfer[" + id + " " + title + " status=" + status + " priority=" + priority + "]";
    }
}
