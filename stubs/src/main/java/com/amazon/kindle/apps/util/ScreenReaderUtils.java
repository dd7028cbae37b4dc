// Stand-in for the e-reader's framework: gives a view its accessible title for the screen reader.
package com.amazon.kindle.apps.util;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.screenReader.ScreenReaderService;

import javax.swing.JComponent;

public class ScreenReaderUtils
{
    private static final Log LOG = Log.getLogger(ScreenReaderUtils.class.getName());

    public static void setViewTitle(JComponent view, String title)
    {
        view.getAccessibleContext().setAccessibleName(title);
        AccessibleUtils.addAccessDataEntry(view, "aria-role", "view");
        AccessibleUtils.addAccessDataEntry(view, "aria-label", title);
        ScreenReaderService reader = (ScreenReaderService) Framework.getService(ScreenReaderService.class);
        if (reader != null && reader.isEnabled()) {
            LOG.info("announce: " + title);
        }
    }
}
