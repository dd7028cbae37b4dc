// Stand-in for the e-reader's framework: an action that asks the app manager to switch to another app.
package com.amazon.kindle.swing.actions;

import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class SwitchAppAction extends AbstractAction
{
    private String destinationApp;
    private String query;

    public SwitchAppAction(String name)
    {
        super(name);
    }

    public void setDestinationApp(String appId)
    {
        destinationApp = appId;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public void actionPerformed(ActionEvent e)
    {
        Framework.switchToApp(destinationApp, query);
    }
}
