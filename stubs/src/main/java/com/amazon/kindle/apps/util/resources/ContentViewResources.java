// Stand-in for the e-reader's framework: colours of the content (cover) views.
package com.amazon.kindle.apps.util.resources;

import java.awt.Color;
import java.util.ListResourceBundle;

public class ContentViewResources extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        return new Object[][] {
            {"cover.grayedout.overlay.color", new Color(255, 255, 255, 150)},
        };
    }
}
