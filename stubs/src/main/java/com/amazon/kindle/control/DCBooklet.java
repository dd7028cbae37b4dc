// Stand-in for the e-reader's framework: base booklet that registers view controllers and shows one at a time.
package com.amazon.kindle.control;

import com.amazon.agui.swing.KDialog;
import com.amazon.agui.swing.KindleFrameFactory;
import com.amazon.ebook.util.log.Log;
import com.amazon.ebook.util.net.URIUtility;
import com.amazon.kindle.booklet.BookletContext;
import com.amazon.kindle.booklet.ChromeHeaderBar;
import com.amazon.kindle.booklet.History;
import com.amazon.kindle.restricted.runtime.Framework;
import com.amazon.kindle.swing.actions.ActionManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class DCBooklet
{
    private static final Log LOG = Log.getLogger(DCBooklet.class.getName());

    private BookletContext context;
    private Map<String, DisplayController> controllers = new LinkedHashMap<String, DisplayController>();
    private final List<DisplayController> viewStack = new ArrayList<DisplayController>();
    private ActionManager actionManager;
    private DisplayController current;
    private Map historyState = new HashMap();
    private Map currentContext;

    public void create(BookletContext bookletContext)
    {
        context = bookletContext;
        controllers = new LinkedHashMap<String, DisplayController>();
        viewStack.clear();
        actionManager = null;
        ChromeHeaderBar header = getHeaderBar();
        if (header != null) {
            header.setBooklet(this);
        }
    }

    /** Picks the controller for the URI's query and shows it on the EDT. */
    public void start(URI uri)
    {
        final Map params = URIUtility.getQueryParameters(uri);
        History history = (History) Framework.getService(History.class);
        historyState = history != null ? history.getOrCreateState(uri) : new HashMap();
        Framework.setForegroundBooklet(this);
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                DisplayController target = displayControllerForParams(params);
                if (target != null) {
                    doShow(target, null, false, true, null);
                }
            }
        });
    }

    /** Closes the booklet's dialogs, stops and unloads its controllers, saves the history. */
    public void stop()
    {
        if (Framework.getForegroundBooklet() == this) {
            Framework.setForegroundBooklet(null);
        }
        KDialog.runAndWait(new Runnable() {
            public void run()
            {
                KDialog.closeAppDialogs(getName());
                if (current != null) {
                    current.onStop();
                    current = null;
                }
                unloadAll();
                viewStack.clear();
                JPanel holder = KindleFrameFactory.getViewHolder(context != null ? context.getFrame() : null);
                if (holder != null) {
                    holder.removeAll();
                    holder.revalidate();
                    holder.repaint();
                }
                setWindowTitle(null);
            }
        });
        currentContext = null;
        History history = (History) Framework.getService(History.class);
        if (history != null) {
            history.save();
        }
    }

    public void destroy()
    {
        KDialog.runAndWait(new Runnable() {
            public void run()
            {
                unloadAll();
            }
        });
        controllers.clear();
        viewStack.clear();
        actionManager = null;
        ChromeHeaderBar header = getHeaderBar();
        if (header != null && header.getBooklet() == this) {
            header.setBooklet(null);
        }
        context = null;
    }

    public BookletContext getBookletContext()
    {
        return context;
    }

    /** The booklet's app id. */
    public String getName()
    {
        return context != null ? context.getAppName() : null;
    }

    public DisplayController findDisplayController(String id)
    {
        synchronized (controllers) {
            return controllers.get(id);
        }
    }

    public void putDisplayController(String id, DisplayController controller)
    {
        synchronized (controllers) {
            controllers.put(id, controller);
        }
    }

    protected DisplayController displayControllerForParams(Map uriQueryParams)
    {
        Object view = uriQueryParams != null ? uriQueryParams.get("historyView") : null;
        DisplayController controller = view != null ? findDisplayController(view.toString()) : null;
        return controller != null ? controller : defaultDisplayController();
    }

    protected abstract DisplayController defaultDisplayController();

    /** Sets the header title; null clears it. */
    public void setWindowTitle(String title)
    {
        ChromeHeaderBar header = getHeaderBar();
        if (header != null) {
            header.setTitle(title);
        }
    }

    public synchronized ActionManager getActionManager()
    {
        if (actionManager == null) {
            actionManager = new ActionManager();
        }
        return actionManager;
    }

    public void setCurrentContext(Map context)
    {
        currentContext = context;
    }

    // ---- stand-in only ----

    /** Shows the controller on the EDT (queued, so it is safe from any thread and from inside another show). */
    public void showDisplayController(final DisplayController target, final Map startContext, final boolean reload,
            final boolean addToHistory, final Runnable afterShown)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                doShow(target, startContext, reload, addToHistory, afterShown);
            }
        });
    }

    public DisplayController getCurrentDisplayController()
    {
        return current;
    }

    /** Back: the previous controller on the view stack, or the current controller's finishBooklet(). */
    public void goBack()
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                if (viewStack.size() > 1) {
                    viewStack.remove(viewStack.size() - 1);
                    doShow(viewStack.get(viewStack.size() - 1), null, false, false, null);
                } else if (current instanceof AbstractDisplayController) {
                    ((AbstractDisplayController) current).finishBooklet();
                } else {
                    Framework.navigateBack();
                }
            }
        });
    }

    private void doShow(DisplayController target, Map startContext, boolean reload, boolean addToHistory,
            Runnable afterShown)
    {
        if (context == null) {
            LOG.warning("show: booklet is not created");
            return;
        }
        JPanel holder = KindleFrameFactory.getViewHolder(context.getFrame());
        if (target == current && !reload) {
            if (holder != null) {
                holder.repaint();
            }
            if (afterShown != null) {
                afterShown.run();
            }
            return;
        }
        if (current != null) {
            current.onStop();
            current.unload();
        }
        if (reload && target.isLoaded()) {
            target.unload();
        }
        if (!target.isLoaded()) {
            target.load();
        }
        JComponent view = target.getView();
        if (view == null) {
            LOG.error("show: controller " + idOf(target) + " has no view");
            view = new JPanel();
        }
        if (holder != null) {
            holder.removeAll();
            holder.add(view);
            holder.revalidate();
            holder.repaint();
        }
        current = target;
        target.onStart(startContext != null ? startContext : historyState);
        String id = idOf(target);
        if (id != null) {
            historyState.put("historyView", id);
        }
        if (addToHistory) {
            int index = viewStack.indexOf(target);
            if (index >= 0) {
                viewStack.subList(index + 1, viewStack.size()).clear();
            } else {
                viewStack.add(target);
            }
        }
        if (afterShown != null) {
            afterShown.run();
        }
    }

    private String idOf(DisplayController controller)
    {
        synchronized (controllers) {
            for (Map.Entry<String, DisplayController> e : controllers.entrySet()) {
                if (e.getValue() == controller) {
                    return e.getKey();
                }
            }
        }
        return null;
    }

    private void unloadAll()
    {
        List<DisplayController> all;
        synchronized (controllers) {
            all = new ArrayList<DisplayController>(controllers.values());
        }
        for (DisplayController c : all) {
            if (c.isLoaded()) {
                c.unload();
            }
        }
    }

    private ChromeHeaderBar getHeaderBar()
    {
        return context != null ? (ChromeHeaderBar) context.getService(ChromeHeaderBar.class) : null;
    }
}
