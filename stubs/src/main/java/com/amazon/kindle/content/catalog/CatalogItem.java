// Stand-in for the e-reader framework's catalog item: an entry with a cde key, title and download flags.
package com.amazon.kindle.content.catalog;

import com.amazon.ebook.util.text.LString;

public class CatalogItem extends CatalogEntry {

    public String getCDEKey() {
        return (String) getProperty("cdeKey");
    }

    /** One LString holding the title, or an empty array when the item has none. */
    public LString[] getTitles() {
        String title = (String) getProperty("title");
        return (title == null) ? new LString[0] : new LString[] { new LString(title, null) };
    }

    public boolean isArchived() {
        return Boolean.TRUE.equals(getProperty("isArchived"));
    }

    public boolean isDownloading() {
        return Boolean.TRUE.equals(getProperty("isDownloading"));
    }
}
