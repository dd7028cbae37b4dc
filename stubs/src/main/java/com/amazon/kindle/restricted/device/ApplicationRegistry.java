// Stand-in for the e-reader framework's application registry: hands out the download handler for a content type.
package com.amazon.kindle.restricted.device;

import java.util.HashMap;
import java.util.Map;

import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.restricted.net.transfer.ContentDownloadHandler;

public class ApplicationRegistry {

    private final Map<String, ContentDownloadHandler> handlers = new HashMap<String, ContentDownloadHandler>();

    public ApplicationRegistry() {
        handlers.put("AUDI", new StandInDownloadHandler("AUDI", 10));
        handlers.put("EBOK", new StandInDownloadHandler("EBOK", 5));
    }

    /** The handler for the item's cdeType ("AUDI" or "EBOK"), or null. */
    public ContentDownloadHandler getContentDownloadHandler(CatalogItem item) {
        return handlers.get(item.getProperty("cdeType"));
    }
}
