// Stand-in for the audio SDK's catalog helper: finds audiobook entries in the e-reader's framework catalog.
package com.amazon.audible.sdk.util;

import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogItem;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.content.catalog.PredicateFactory;

public class AudibleCatalogUtils {
    private final CatalogService catalog;

    public AudibleCatalogUtils(CatalogService catalog) {
        this.catalog = catalog;
    }

    /** The audiobook item with this cde key, preferring a downloaded one over an archived one; null if none. */
    public CatalogItem findEntryByAsin(String asin) {
        CatalogItem archived = null;
        for (CatalogEntry e : audiobooks(asin)) {
            if (e instanceof CatalogItem) {
                CatalogItem item = (CatalogItem) e;
                if (!item.isArchived()) {
                    return item;
                }
                if (archived == null) {
                    archived = item;
                }
            }
        }
        return archived;
    }

    /** Any audiobook entry for the asin, archived or downloaded (the title is in the library); null if none. */
    public CatalogEntry findLibraryEntryByAsin(String asin) {
        CatalogEntry[] found = audiobooks(asin);
        return found.length == 0 ? null : found[0];
    }

    /** The entry whose location equals the path; null if none. */
    public CatalogEntry findEntryByPath(final String path) {
        if (path == null) {
            return null;
        }
        CatalogEntry[] found = catalog.query(e -> path.equals(e.getLocation()), null, 1);
        return found.length == 0 ? null : found[0];
    }

    private CatalogEntry[] audiobooks(String asin) {
        Predicate p = PredicateFactory.and(new Predicate[] {
                PredicateFactory.equalTo("cdeKey", asin), PredicateFactory.equalTo("cdeType", "AUDI") });
        return catalog.query(p, null, 0);
    }
}
