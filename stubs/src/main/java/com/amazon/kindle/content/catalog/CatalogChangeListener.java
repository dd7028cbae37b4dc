// Stand-in for the e-reader framework's catalog listener: told on the catalog's notifier thread about changes.
package com.amazon.kindle.content.catalog;

public interface CatalogChangeListener {

    void catalogChanged(CatalogChangeEvent e);
}
