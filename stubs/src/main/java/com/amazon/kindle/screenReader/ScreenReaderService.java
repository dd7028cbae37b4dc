// Stand-in for the e-reader framework's screen reader service: on or off by system property kindle.screenreader.
package com.amazon.kindle.screenReader;

public class ScreenReaderService {

    private volatile boolean enabled = Boolean.getBoolean("kindle.screenreader");

    public boolean isEnabled() {
        return enabled;
    }

    /** Stand-in only. */
    public void setEnabled(boolean on) {
        enabled = on;
    }
}
