/*
 * Exposes one QuickSettingsSlider to the accessibility and UI-widget interfaces as a single widget
 * named AudibleAccessibleSlider. The same object answers as both the accessible and the UI data
 * for whatever name is asked, so no child widgets exist. Position, size and name are read from the
 * slider at each call, and the label is rebuilt from the slider's current value every time the
 * access table is requested.
 */
package com.amazon.kindle.audibleplayer.gui;

import com.amazon.kindle.agui.util.AccessibleWidgetData;
import com.amazon.kindle.agui.util.MultipleAccessibilityWidgetData;
import com.amazon.kindle.agui.util.UIWidgetData;
import com.amazon.kindle.restricted.device.chrome.views.QuickSettingsSlider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provide the accessibility data about a slider
 */
public class AccessibleSliderWidgetData implements AccessibleWidgetData, MultipleAccessibilityWidgetData, UIWidgetData
{
    /**
     * The only name reported by getWidgetNames, so screen readers see exactly one widget for the
     * slider.
     */
    private static final String SLIDER_WIDGET_NAME = "AudibleAccessibleSlider";

    private final QuickSettingsSlider slider;
    /**
     * A MessageFormat pattern whose {0} receives the slider's current value and whose {1} receives
     * maxValue.
     */
    private final String labelPattern;
    private final int maxValue;

    /**
     * Create a new accessible slider widget data object
     * 
     * @param slider the slider to get information about
     * @param labelPattern the pattern to use in the aria label
     * @param maxValue the maximum value to use in the aria label
     */
    public AccessibleSliderWidgetData(QuickSettingsSlider slider, String labelPattern, int maxValue)
    {
        this.slider = slider;
        this.labelPattern = labelPattern;
        this.maxValue = maxValue;
    }
    
    public List getWidgetNames()
    {
        List names = new ArrayList();
        names.add(SLIDER_WIDGET_NAME);
        return names;
    }

    public boolean shouldEnumerateChildren()
    {
        return false;
    }

    /**
     * Every widget name, known or not, resolves to this same object, which is valid because only
     * one widget is reported.
     */
    public AccessibleWidgetData getAccessibilityWidgetInfo(String widgetName)
    {
        return this;
    }

    public UIWidgetData getWidgetInfo(String widgetName)
    {
        return this;
    }

    public HashMap getCustomData()
    {
        return null;
    }

    public HashMap getAccessDataTable()
    {
        HashMap widgetTable = new HashMap();
        widgetTable.put("accessible", new Boolean( true ) );
        widgetTable.put("aria-role", "slider" );
        // Built fresh on each call so the label tracks the slider; e.g. pattern "{0} of {1}" with
        // value 7 and maxValue 10 gives "7 of 10".
        widgetTable.put("aria-label", MessageFormat.format(labelPattern, new Object[]{slider.getValue(), maxValue}));        
        return widgetTable;
    }

    public Boolean isWidgetVisible()
    {
        return new Boolean( true );
    }

    public Boolean isWidgetEnabled()
    {
        return new Boolean( true );
    }


    public Object getValue()
    {
        return null;
    }


    public Integer getWidgetXPosition()
    {
        // Screen coordinates are read at each call, so the reported position follows the slider if
        // it moves.
        return slider.getLocationOnScreen().x;
    }

    public Integer getWidgetYPosition()
    {
        return slider.getLocationOnScreen().y;
    }

    public Integer getWidgetWidth()
    {
        return slider.getWidth();
    }

    public Integer getWidgetHeight()
    {
        return slider.getHeight();
    }

    public String getName()
    {
        return slider.getName();
    }

}
