package com.amazon.kindle.audibleplayer.gui.widgets;

import com.amazon.kindle.agui.util.AccessibleInterface;
import com.amazon.kindle.agui.util.AccessibleWidgetData;

import java.util.HashMap;

import javax.swing.JPanel;

/**
 * A utility class for adapting a JPanel
 * to provide widget data for it.
 */
public class PanelWidgetData implements AccessibleWidgetData
{
    // Panel component from which we gather data.
    private final JPanel panel;
    
    // The view's name.
    private final String viewName;
    
    // The ARIA role for this component.
    private final String ariaRole;
    
    /**
     * Constructor.
     * @param panel A panel to describe for widget utilities.
     * @param ariaRole The ARIA role that the panel should advertise.
     * @param viewName The widget value for the view name.
     */
    public PanelWidgetData(JPanel panel, String ariaRole, String viewName)
    {
        // Only the reference is kept; every getter reads the panel's current state at call time.
        this.panel = panel;
        this.ariaRole = ariaRole;
        this.viewName = viewName;
    }

    public Boolean isWidgetVisible()
    {
        return new Boolean(panel.isVisible());
    }

    public Boolean isWidgetEnabled()
    {
        return new Boolean(panel.isEnabled());
    }

    public Object getValue()
    {
        return null;
    }

    public Integer getWidgetXPosition()
    {
        // getLocationOnScreen throws IllegalComponentStateException when the panel is not showing
        // on screen.
        return new Integer(panel.getLocationOnScreen().x);
    }

    public Integer getWidgetYPosition()
    {
        return new Integer(panel.getLocationOnScreen().y);
    }

    public Integer getWidgetWidth()
    {
        return new Integer(panel.getWidth());
    }

    public Integer getWidgetHeight()
    {
        return new Integer(panel.getHeight());
    }

    public HashMap getCustomData()
    {
        // This adapter has no custom data; callers get null, not an empty map.
        return null;
    }

    public String getName()
    {
        // The name comes from the panel itself; viewName appears only in the access table.
        return panel.getName();
    }

    public HashMap getAccessDataTable()
    {
        // A fresh table is built on each call, so edits to the returned map are not kept, and the
        // panel always reports itself accessible.
        final HashMap accessDataTable = new HashMap();
        accessDataTable.put("accessible", AccessibleInterface.VALUE_ACCESSIBLE_TRUE);
        accessDataTable.put("aria-role", ariaRole);
        accessDataTable.put("view-name", viewName);
        
        return accessDataTable;
    }

}
