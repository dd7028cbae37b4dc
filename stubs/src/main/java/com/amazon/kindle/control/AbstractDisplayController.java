// Stand-in for the e-reader's framework: base view controller with the load/start/stop/show lifecycle.
package com.amazon.kindle.control;

import com.amazon.kindle.restricted.runtime.Framework;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;

public abstract class AbstractDisplayController implements DisplayController
{
    private final DCBooklet parentBooklet;
    private boolean loaded;

    protected AbstractDisplayController(DCBooklet parent)
    {
        parentBooklet = parent;
    }

    public DCBooklet getParentBooklet()
    {
        return parentBooklet;
    }

    /** Subclasses build their view first and then call super. */
    public void load()
    {
        loaded = true;
    }

    /** Marks the controller unloaded and takes its view off the screen. */
    public void unload()
    {
        loaded = false;
        JComponent view = getView();
        if (view != null && view.getParent() != null) {
            Container holder = view.getParent();
            holder.remove(view);
            holder.revalidate();
            holder.repaint();
        }
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void onStart(Map bookletStartContextData)
    {
        parentBooklet.setCurrentContext(bookletStartContextData);
    }

    public void onStop()
    {
    }

    public void show()
    {
        show(null, false, true, null);
    }

    /** Makes this the booklet's current controller; safe from any thread. */
    public void show(Map startContext, boolean reload, boolean addToHistory, Runnable afterShown)
    {
        parentBooklet.showDisplayController(this, startContext, reload, addToHistory, afterShown);
    }

    /** Null means an empty screen. */
    public JComponent getView()
    {
        return null;
    }

    public List<Action> getPrimaryActions()
    {
        return new ArrayList<Action>();
    }

    public List<Action> getSecondaryActions()
    {
        return new ArrayList<Action>();
    }

    /** PageDown of the device frame. */
    public void nextPage()
    {
    }

    /** PageUp of the device frame. */
    public void previousPage()
    {
    }

    /** Back with nothing left on the booklet's view stack. */
    public void finishBooklet()
    {
        Framework.navigateBack();
    }
}
