// Stand-in for the e-reader's framework: opens locations through the app manager and deletes local content.
package com.amazon.kindle.control.util;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.content.catalog.CatalogEntry;
import com.amazon.kindle.content.catalog.CatalogService;
import com.amazon.kindle.control.DCBooklet;
import com.amazon.kindle.restricted.runtime.Framework;

import java.io.File;

public class ActionUtils
{
    private static final Log LOG = Log.getLogger(ActionUtils.class.getName());

    /** Hands an app:// location or a file path to the app manager. */
    public static boolean performAction(String uriOrPath)
    {
        if (uriOrPath == null || uriOrPath.isEmpty()) {
            return false;
        }
        Framework.openLocation(uriOrPath);
        return true;
    }

    /** Deletes the entry's file and marks it archived; false if the file could not be deleted. */
    public static boolean deleteContent(DCBooklet booklet, CatalogEntry entry)
    {
        String location = entry.getLocation();
        if (location != null) {
            File file = new File(location);
            if (!file.isAbsolute()) {
                file = new File(System.getProperty("standin.home", "standin-data"), location);
            }
            if (file.exists() && !file.delete()) {
                LOG.error("deleteContent: cannot delete " + file);
                return false;
            }
        }
        entry.setProperty("isArchived", Boolean.TRUE);
        entry.setProperty("isDownloading", Boolean.FALSE);
        entry.setProperty("location", null);
        CatalogService catalog = (CatalogService) booklet.getBookletContext().getService(CatalogService.class);
        if (catalog != null) {
            catalog.addOrUpdate(entry);
        }
        return true;
    }
}
