package com.amazon.kindle.audibleplayer.gui.widgets;

import com.amazon.ebook.util.log.LogMessage;
import com.amazon.kindle.util.KindleResourceBundle2;

import java.awt.Component;

/**
 * Utility class that provide static helper methods
 */
public class WidgetUtils
{
    /**
     * Computed once when the class loads and used for both the height trim and the y shift below.
     */
    private static final int pixelOffset = KindleResourceBundle2.pixVal(12f);

    public static final LogMessage widgetLog;
    
    public static final char nameSeparator = '.';

    public static final String imageWidgetType = "image";
    
    static
    {
    	final String[] widgetLogTokens = { "UIQueryWidgetName", "ParsedWidgetName" }; 
        widgetLog = new LogMessage("widget info", widgetLogTokens); 
    }
    
    /**
     * Creates widget data for the given name and value, taking state and
     * bounds from the linked component when one is given.
     */
    public static BookWizardUIWidgetData createWidgetData(String widgetName, Object value, Component linkedComponent)
    {
        BookWizardUIWidgetData widgetData = new BookWizardUIWidgetData(widgetName, value);
        
        // With no component, geometry stays null and visible and enabled keep their TRUE defaults.
        if (linkedComponent == null) {
            return widgetData;
        }

        widgetData.setWidgetEnabled(Boolean.valueOf(linkedComponent.isEnabled()));
        widgetData.setWidgetVisible(Boolean.valueOf(linkedComponent.isVisible()));

        // Remove the pixel offset from the top and bottom of the height
        widgetData.setWidgetBounds(linkedComponent.getX(), linkedComponent.getY(), linkedComponent.getWidth(), 
                linkedComponent.getHeight() - (pixelOffset * 2));

        // When showing, use the screen location and offset y by pixel offset
        if (linkedComponent.isShowing())
        {
            // Screen coordinates replace the parent-relative x and y set above. With an offset of
            // 12, a component at screen y 100 and height 200 gives y 112 and height 176.
            widgetData.setWidgetXPosition(new Integer(linkedComponent.getLocationOnScreen().x));
            int locationY = linkedComponent.getLocationOnScreen().y;
            widgetData.setWidgetYPosition((locationY + pixelOffset));
        }
        return widgetData;
    }

    
}
