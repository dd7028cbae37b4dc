// Stand-in for the e-reader framework's catalog predicate: a filter over catalog entries.
package com.amazon.kindle.content.catalog;

public interface Predicate {

    boolean matches(CatalogEntry e);
}
