// Stand-in for the e-reader framework's per-type download handler: queues a catalog item with the transfer service.
package com.amazon.kindle.restricted.device;

import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.control.behavior.TransferClientData;
import com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler;
import com.amazon.kindle.restricted.net.transfer.TransferService;
import com.amazon.kindle.restricted.runtime.Framework;

public class StandInDownloadHandler implements ContentDownloadHandler {

    private final String cdeType;
    private final int defaultPriority;

    public StandInDownloadHandler(String cdeType, int defaultPriority) {
        this.cdeType = cdeType;
        this.defaultPriority = defaultPriority;
    }

    @Override
    public String getClientData(CatalogItem item) {
        return TransferClientData.toJson(item.getCDEKey(), cdeType);
    }

    @Override
    public int getDefaultPriority(CatalogItem item) {
        return defaultPriority;
    }

    @Override
    public boolean startDownload(CatalogItem item, String clientData) {
        return start(item, defaultPriority, clientData);
    }

    @Override
    public boolean startDownloadWithPriority(CatalogItem item, int priority) {
        return start(item, priority, getClientData(item));
    }

    /** Marks the item downloading and queues it; false if it has no download source. */
    private boolean start(CatalogItem item, int priority, String clientData) {
        TransferService transfers = (TransferService) Framework.getService(TransferService.class);
        if (transfers == null || CatalogEntry.resolve((String) item.getProperty("downloadSource")) == null) {
            return false;
        }
        item.setProperty("isDownloading", Boolean.TRUE);
        CatalogService catalog = (CatalogService) Framework.getService(CatalogService.class);
        if (catalog != null) {
            catalog.addOrUpdate(item);
        }
        return transfers.enqueue(item, priority, clientData) != null;
    }
}
