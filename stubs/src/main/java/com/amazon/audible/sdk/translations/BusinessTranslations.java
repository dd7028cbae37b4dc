// Stand-in for the audio SDK's store settings: the store base URL from the setting store.base.url.
package com.amazon.audible.sdk.translations;

public class BusinessTranslations {
    private static final BusinessTranslations INSTANCE = new BusinessTranslations();

    public static BusinessTranslations getInstance() {
        return INSTANCE;
    }

    private BusinessTranslations() {
    }

    /** System property store.base.url (default http://localhost:8080), without a trailing slash. */
    public String getBaseUrl() {
        String url = System.getProperty("store.base.url", "http://localhost:8080");
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }
}
