// Stand-in for the e-reader framework's predicate factory: builds catalog filters on entry properties.
package com.amazon.kindle.content.catalog;

public class PredicateFactory {

    /** The property's value equals the given value (e.g. "cdeKey", "cdeType"). */
    public static Predicate equalTo(final String property, final String value) {
        return e -> value != null && value.equals(e.getProperty(property));
    }

    /** All predicates match. */
    public static Predicate and(final Predicate[] ps) {
        return e -> {
            for (Predicate p : ps) {
                if (!p.matches(e)) {
                    return false;
                }
            }
            return true;
        };
    }

    public static Predicate not(final Predicate p) {
        return e -> !p.matches(e);
    }

    /** The boolean property is true (e.g. "isArchived", "isDownloading"). */
    public static Predicate isTrue(final String booleanProperty) {
        return e -> Boolean.TRUE.equals(e.getProperty(booleanProperty));
    }
}
