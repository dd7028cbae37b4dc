// Stand-in for the e-reader framework's screen reader service: on by system property kindle.screenreader; then it logs the widgets of each view and dialog shown.
package com.amazon.kindle.screenReader;

import com.amazon.ebook.util.log.Log;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public class ScreenReaderService {

    private static final Log LOG = Log.getLogger(ScreenReaderService.class.getName());

    /** Views and dialogs with a read queued. */
    private static final Set<Component> PENDING = ConcurrentHashMap.newKeySet();

    /**
     * When a component becomes showing, queues one read of the outermost view or dialog with widget data
     * that holds it, so a view is read once its parts are in place.
     */
    private static final AWTEventListener READER = e -> {
        HierarchyEvent h = (HierarchyEvent) e;
        Component c = h.getComponent();
        if ((h.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0 || !c.isShowing()) {
            return;
        }
        Component target = null;
        for (; c != null; c = c.getParent()) {
            if (c instanceof MultipleAccessibilityWidgetData) {
                target = c;
            }
        }
        if (target != null && PENDING.add(target)) {
            Component view = target;
            SwingUtilities.invokeLater(() -> read(view));
        }
    };

    private final boolean enabled = Boolean.getBoolean("kindle.screenreader");

    public ScreenReaderService() {
        Toolkit.getDefaultToolkit().removeAWTEventListener(READER);
        if (enabled) {
            Toolkit.getDefaultToolkit().addAWTEventListener(READER, AWTEvent.HIERARCHY_EVENT_MASK);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** One line per widget name, as the reader speaks it: value, access data, hidden or disabled. */
    private static void read(Component c) {
        PENDING.remove(c);
        if (!c.isShowing() || ((Container) c).getComponentCount() == 0) {
            return; // nothing on it to read yet
        }
        MultipleAccessibilityWidgetData view = (MultipleAccessibilityWidgetData) c;
        for (Object name : view.getWidgetNames()) {
            try {
                AccessibleWidgetData w = view.getAccessibilityWidgetInfo((String) name);
                String info = (w == null) ? "(no data)" : w.getValue()
                        + (w.getAccessDataTable() == null || w.getAccessDataTable().isEmpty() ? "" : " " + w.getAccessDataTable())
                        + (Boolean.TRUE.equals(w.isWidgetVisible()) ? "" : " (hidden)")
                        + (Boolean.TRUE.equals(w.isWidgetEnabled()) ? "" : " (disabled)");
                LOG.info("screen reader: " + c.getClass().getSimpleName() + " " + name + ": " + info);
            } catch (RuntimeException e) {
                LOG.error("screen reader: cannot read " + name, e);
            }
        }
    }
}
