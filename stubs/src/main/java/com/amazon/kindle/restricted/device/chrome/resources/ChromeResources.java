// Stand-in for the e-reader's framework chrome resources: the quick-settings slider look.
package com.amazon.kindle.restricted.device.chrome.resources;

import com.amazon.kindle.util.KindleResourceBundle2;

import java.awt.Color;
import java.util.ListResourceBundle;

public class ChromeResources extends ListResourceBundle {
    @Override
    protected Object[][] getContents() {
        return new Object[][] {
            {"quicksettings.slider.thickness", Integer.valueOf(KindleResourceBundle2.pixVal(24))},
            {"quicksettings.slider.default.marker.color", Color.DARK_GRAY},
        };
    }
}
