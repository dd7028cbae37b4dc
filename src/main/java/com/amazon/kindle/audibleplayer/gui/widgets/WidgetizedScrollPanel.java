/*
 * Wraps a component in a scroll pane named "JScrollPanel" and reports accessibility widgets for
 * both the pane and the wrapped component. The constructor attaches the vertical scrollbar's
 * accessibility data and the "roleScrollPane" role to the pane itself. The pane's own widget data
 * is rebuilt on each query, so it follows the current scroll value. getWidgetNames lists the
 * pane's name and then the wrapped component's names, and the lookup methods pass names on to the
 * wrapped component when it implements the matching interface.
 */
package com.amazon.kindle.audibleplayer.gui.widgets;

import com.amazon.kindle.agui.util.AccessibleUtils;
import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.MultipleWidgetData;
import com.amazon.kindle.agui.util.UIWidgetData;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 *  A JScrollPanel that provides APIs for accessibility.
 */
public class WidgetizedScrollPanel extends JScrollPane implements MultipleAccessibilityWidgetData
{
    public static final String scrollPanelName = "JScrollPanel";
    
    private final Component wrappedComponent;
    
    public WidgetizedScrollPanel(final Component c)
    {
        super(c);
        
        wrappedComponent = c;
        
        setName(scrollPanelName);
        
        AccessibleUtils.addClientAccessDataMap(this, AccessibleUtils.getScrollbarAccessibilityData(getVerticalScrollBar()));
        AccessibleUtils.addAccessDataEntry(this, "aria-role", "roleScrollPane");
    }
    
    
    /**
     * The pane's name always comes first; if the wrapped component gives no names of its own, the
     * list holds only "JScrollPanel".
     */
    @Override
    public List getWidgetNames()
    {
        // ScrollBar widgets are created on the fly:
        final List widgets = new ArrayList();
        widgets.add(scrollPanelName);
        
        // The wrapped component may provide multiple widgets of its own.
        if (wrappedComponent instanceof MultipleAccessibilityWidgetData) {
            final List childWidgets = ((MultipleAccessibilityWidgetData) wrappedComponent).getWidgetNames();
            widgets.addAll(childWidgets);
        }
        
        return widgets;
    }
    
    /**
     * If the wrapped component implements MultipleWidgetData, every name goes to it,
     * scrollPanelName included; otherwise the accessibility lookup below answers.
     */
    public UIWidgetData getWidgetInfo(String widgetName)
    {
        // This doesn't handle the scrollbar but that is handled by getAccessibilityWidgetInfo
        if (wrappedComponent instanceof MultipleWidgetData)
        {
            return ((MultipleWidgetData) wrappedComponent).getWidgetInfo(widgetName);
        }
        return getAccessibilityWidgetInfo(widgetName);
    }
    
    public boolean shouldEnumerateChildren()
    {
        return false;
    }
    
    @Override
    public AccessibleWidgetData getAccessibilityWidgetInfo(final String widgetName)
    {
        // widgetName must not be null, since equals is called on it.
        if (widgetName.equals(scrollPanelName)) {
            final JScrollBar scrollBar = getVerticalScrollBar();
            // A new table is built on each call, and the role is added to it; the value is the
            // scrollbar's current position as text, so a position of 120 becomes "120".
            HashMap tableMap = AccessibleUtils.getScrollbarAccessibilityData(scrollBar);
            tableMap.put("aria-role", "roleScrollPane");
            final BookWizardUIWidgetData widgetData = WidgetUtils.createWidgetData(widgetName, Integer.toString(scrollBar.getValue()), this);
            widgetData.setAccessDataTable(tableMap);
            // makeAccessible runs after the table swap, so the TRUE flag goes into the new table;
            // run before the swap, it would be written into the map that gets discarded.
            widgetData.makeAccessible();
            return widgetData;
        }
        
        if (wrappedComponent instanceof MultipleAccessibilityWidgetData)
        {
            return ((MultipleAccessibilityWidgetData) wrappedComponent).getAccessibilityWidgetInfo(widgetName);
        }
        
        // Names that are not the pane's and cannot be delegated yield null.
        return null;
    }
}
