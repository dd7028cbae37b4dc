// Stand-in for the e-reader framework's catalog change event: the kind of change and the entries concerned.
package com.amazon.kindle.content.catalog;

import com.amazon.ebook.util.lang.AbstractEnum;

public class CatalogChangeEvent {

    /** Kinds of change. ENTRIES_UPDATED covers any add or modification. */
    public static final class Change extends AbstractEnum {
        public static final Change ENTRIES_UPDATED = new Change("ENTRIES_UPDATED");

        private Change(String name) {
            super(name);
        }
    }

    private final Change change;
    private final CatalogEntry[] entries;

    public CatalogChangeEvent(Change change, CatalogEntry[] entries) {
        this.change = change;
        this.entries = entries;
    }

    public Change getChange() {
        return change;
    }

    public CatalogEntry[] getEntries() {
        return entries;
    }
}
