// Stand-in for the e-reader's framework home-screen texts: the device registration prompt.
package com.amazon.kindle.home.resources;

import java.util.ListResourceBundle;

public class ActionResources extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {"register.title.label", "Register Your Device"},
            {"register.message.label", "Register this device to download and listen to your audiobooks."},
            {"register.button.labels", new String[] {"CANCEL", "REGISTER"}},
            {"register.index", Integer.valueOf(1)},
        };
    }
}
