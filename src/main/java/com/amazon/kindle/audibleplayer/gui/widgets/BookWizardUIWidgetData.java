/*
 * Holds one widget's name, value, visible and enabled flags, bounds, and two maps: free-form
 * custom data and an accessibility table. The constructor puts "accessible" = FALSE into the
 * accessibility table, so a widget reports itself inaccessible until makeAccessible or
 * setAccessData changes that entry. Most writes to the table go through putAccessData, which drops
 * null keys and values, so setAccessData only overwrites the entries whose arguments are non-null.
 * setAccessDataTable swaps in a whole new map and drops the seeded flag, so the flag must be set
 * again after a swap.
 */
package com.amazon.kindle.audibleplayer.gui.widgets;

import com.amazon.kindle.agui.util.AccessibleWidgetData;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple data holder implementing AccessibleWidgetData.
 */
public class BookWizardUIWidgetData implements AccessibleWidgetData
{
    protected String name;

    /**
     * Visible and enabled start as TRUE, while position and size stay null until a bounds setter
     * runs.
     */
    protected Boolean widgetVisible = Boolean.TRUE;

    protected Boolean widgetEnabled = Boolean.TRUE;

    protected Object value;

    protected Integer widgetXPosition;
    
    protected Integer widgetYPosition;

    protected Integer widgetWidth;
    
    protected Integer widgetHeight;

    /**
     * Holds caller-defined entries, such as those under the defaultFocus and viewPageId keys;
     * setCustomData replaces this map object rather than merging into it.
     */
    protected HashMap customData = new HashMap();
    
    protected HashMap accessDataTable = new HashMap();
    
    /**
     * List of all recognized gesture strings.
     */
    public static final Map supportedGestures = new HashMap();
    
    /**
     * Fills the shared gesture map with its only entry, "tap" mapped to itself, so a lookup by
     * gesture string returns that same string.
     */
    static
    {
        supportedGestures.put("tap", "tap");
    }
    
    // Custom key naming the widget that receives initial focus.
    public static final String defaultFocus = "default-focus";
    
    // Custom key associating a widget with a view page.
    public static final String viewPageId = "view-page-id";

    public BookWizardUIWidgetData(String name)
    {
        this.name = name;
        // Set accessible to false by default
        accessDataTable.put("accessible", Boolean.FALSE);
    }
    
    /**
     * Runs the one-argument constructor first, so the "accessible" flag is in the table before the
     * value is stored.
     */
    public BookWizardUIWidgetData(String name, Object value) 
    {
    	this(name);
        this.value = value;
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    public Boolean isWidgetVisible()
    {
        return widgetVisible;
    }
    
    public void setWidgetVisible(Boolean widgetVisible)
    {
        this.widgetVisible = widgetVisible;
    }

    public Boolean isWidgetEnabled()
    {
        return widgetEnabled;
    }
    
    public void setWidgetEnabled(Boolean widgetEnabled)
    {
        this.widgetEnabled = widgetEnabled;
    }
    
    public Object getValue()
    {
        return value;
    }
    
    public void setValue(Object value)
    {
        this.value = value;
    }
    
    public Integer getWidgetXPosition()
    {
        return widgetXPosition ;
    }
    
    public void setWidgetXPosition(Integer widgetXPosition)
    {
        this.widgetXPosition = widgetXPosition;
    }
    
    public Integer getWidgetYPosition() 
    {
        return widgetYPosition;
    }

    public void setWidgetYPosition(Integer widgetYPosition)
    {
        this.widgetYPosition = widgetYPosition;
    }
    
    public Integer getWidgetWidth()
    {
        return widgetWidth;
    }
    
    public void setWidgetWidth(Integer widgetWidth)
    {
        this.widgetWidth = widgetWidth;
    }
    
    public Integer getWidgetHeight()
    {
        return widgetHeight;
    }
    
    public void setWidgetHeight(Integer widgetHeight)
    {
        this.widgetHeight = widgetHeight;
    }
    
    public void setWidgetBounds(Rectangle r)
    {
        // Copies each Rectangle field into a boxed Integer, so Rectangle(10, 20, 300, 40) gives x
        // 10, y 20, width 300 and height 40; r must not be null.
        this.setWidgetXPosition(new Integer(r.x));
        this.setWidgetYPosition(new Integer(r.y));
        this.setWidgetWidth(new Integer(r.width));
        this.setWidgetHeight(new Integer(r.height));
    }
    
    public void setWidgetBounds(int xPos, int yPos, int width, int height)
    {
        this.setWidgetXPosition(new Integer(xPos));
        this.setWidgetYPosition(new Integer(yPos));
        this.setWidgetWidth(new Integer(width));
        this.setWidgetHeight(new Integer(height));
    }
    
    /**
     * Returns the live map, so changes made through it show up in this object.
     */
    public HashMap getCustomData()
    {
        return customData;
    }
    
    public void setCustomData(HashMap customData)
    {
        this.customData = customData;
    }
    
    public void putCustomData(Object key, Object value)
    {
        customData.put(key, value);
    }
    
    public HashMap getAccessDataTable()
    {
        return accessDataTable;
    }
    
    public void makeAccessible()
    {
        setAccessibleFlag(Boolean.TRUE);
    }
    
    public void makeInaccessible()
    {
        setAccessibleFlag(Boolean.FALSE);
    }
    
    /**
     * Writes straight to the table without the null check in putAccessData; both callers pass a
     * non-null Boolean constant.
     */
    private void setAccessibleFlag(Boolean value)
    {
        accessDataTable.put("accessible", value);
    }
    
    public void setAriaRole(String role)
    {
        putAccessData("aria-role", role);
    }
    
    public void setAriaLabel(String label)
    {
        putAccessData("aria-label", label);
    }
    
    // Null keys and values are ignored.
    public void putAccessData(Object key, Object value)
    {
        // A null argument leaves any existing entry in place rather than removing it.
        if ((key == null) || (value == null))
        	return;
        
        accessDataTable.put(key, value);
    }
    
    /**
     * For example, setAccessData(null, "button", "Play", null) sets the role and label but keeps
     * the current "accessible" flag and any existing "actionMap".
     */
    public void setAccessData(Boolean accessible, String ariaRole, Object ariaLabel, Map actionMap)
    {
        putAccessData("accessible", accessible);
        putAccessData("aria-role", ariaRole);
        putAccessData("aria-label", ariaLabel);
        putAccessData("actionMap", actionMap);
    }
    
    public Object getAccessData(Object key)
    {
        return accessDataTable.get(key);
    }
    
    /**
     * Replaces the whole table, including the seeded "accessible" entry; if the new map lacks that
     * key, getAccessData("accessible") returns null until makeAccessible or makeInaccessible runs.
     */
    public void setAccessDataTable(HashMap accessDataTable)
    {
        this.accessDataTable = accessDataTable;
    }
}
