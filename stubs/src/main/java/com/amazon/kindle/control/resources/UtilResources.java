// Stand-in for the e-reader's framework: shared texts for buttons and download dialogs.
package com.amazon.kindle.control.resources;

import java.util.ListResourceBundle;

public class UtilResources extends ListResourceBundle
{
    protected Object[][] getContents()
    {
        return new Object[][] {
            {"ok.button.label", "OK"},
            {"cancel.button.label", "Cancel"},
            {"yes.button.label", "Yes"},
            {"no.button.label", "No"},
            {"save.button.label", "Save"},
            {"close.button.label", "Close"},
            {"defer.insufficientspace.title", "Not Enough Space"},
            {"defer.insufficientspace.message.template",
                "There is not enough free space to download \"{0}\". Free some space and try again."},
            {"defer.storagefull.canceldownload.labels", new String[] {"Cancel Download", "Manage Storage"}},
            {"defer.insufficientspace.storage.index", Integer.valueOf(1)},
            {"defer.networkdown.title", "Connection Lost"},
            {"defer.networkdown.message.template",
                "The network connection was lost while downloading \"{0}\". The download will go on once you are connected again."},
            {"download.status.insufficientspace.cover", "Storage full"},
        };
    }
}
