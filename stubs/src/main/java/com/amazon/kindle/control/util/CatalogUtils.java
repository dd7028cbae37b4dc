// Stand-in for the e-reader's framework: catalog queries made on behalf of a booklet.
package com.amazon.kindle.control.util;

import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.content.catalog.Predicate;
import com.amazon.kindle.control.DCBooklet;

import java.util.Comparator;

public class CatalogUtils
{
    /** Never null; a null order keeps catalog order. */
    public static CatalogEntry[] findEntries(DCBooklet booklet, Predicate filter, Comparator<CatalogEntry> order,
            int maxResults)
    {
        CatalogService catalog = (CatalogService) booklet.getBookletContext().getService(CatalogService.class);
        CatalogEntry[] entries = catalog != null ? catalog.query(filter, order, maxResults) : null;
        return entries != null ? entries : new CatalogEntry[0];
    }
}
