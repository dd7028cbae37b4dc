// Stand-in for the e-reader's framework: what a running booklet gets from the framework (services, frame, app id).
package com.amazon.kindle.booklet;

import com.amazon.agui.swing.KindleFrameFactory;
import com.amazon.kindle.restricted.runtime.Framework;

import javax.swing.JFrame;

public class BookletContext
{
    private final String appName;
    private final JFrame frame;

    public BookletContext(String appName, JFrame frame)
    {
        this.appName = appName;
        this.frame = frame;
    }

    /** The frame's header bar for ChromeHeaderBar, otherwise the framework's service; null when unknown. */
    public Object getService(Class c)
    {
        if (c == ChromeHeaderBar.class) {
            return KindleFrameFactory.getHeaderBar(frame);
        }
        return Framework.getService(c);
    }

    public JFrame getFrame()
    {
        return frame;
    }

    public String getAppName()
    {
        return appName;
    }
}
