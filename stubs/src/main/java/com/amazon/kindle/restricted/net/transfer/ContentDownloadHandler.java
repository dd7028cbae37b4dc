// Stand-in for the e-reader framework's content download handler: starts downloads for one content type.
package com.amazon.kindle.restricted.net.transfer;

import com.amazon.kindle.content.catalog.CatalogItem;

public interface ContentDownloadHandler {

    /** The transfer client data for the item: {"cdeKey":..,"cdeType":..}. */
    String getClientData(CatalogItem item);

    /** The handler's base priority (lower runs first). */
    int getDefaultPriority(CatalogItem item);

    /** Enqueues at the default priority; false if the item has no download source. */
    boolean startDownload(CatalogItem item, String clientData);

    /** Enqueues at the given priority with getClientData(item); false if the item has no download source. */
    boolean startDownloadWithPriority(CatalogItem item, int priority);
}
