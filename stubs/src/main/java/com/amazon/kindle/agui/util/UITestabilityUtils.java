// Stand-in for the e-reader's framework UI-test helpers: builds widget descriptions from components.
package com.amazon.kindle.agui.util;

import java.awt.Component;
import java.awt.Point;
import java.util.HashMap;

public class UITestabilityUtils {
    public static UIWidgetData getDefaultUIWidget(Component c, String name, String value, HashMap customData) {
        HashMap props = new HashMap();
        Point p = c.isShowing() ? c.getLocationOnScreen() : null;
        props.put("name", name);
        props.put("x_pos", p != null ? Integer.valueOf(p.x) : UIWidgetData.DEFAULT_INTEGER);
        props.put("y_pos", p != null ? Integer.valueOf(p.y) : UIWidgetData.DEFAULT_INTEGER);
        props.put("width", Integer.valueOf(c.getWidth()));
        props.put("height", Integer.valueOf(c.getHeight()));
        props.put("is_visible", Boolean.valueOf(c.isVisible()));
        props.put("is_enabled", Boolean.valueOf(c.isEnabled()));
        props.put("value", value);
        return new DefaultUIWidgetData(props, customData);
    }

    /** Copies w's fields and attaches the access table; null for a null w. */
    public static AccessibleWidgetData getDefaultAccessibleWidget(UIWidgetData w, HashMap customData,
            HashMap accessData) {
        if (w == null) {
            return null;
        }
        HashMap props = new HashMap();
        props.put("name", w.getName());
        props.put("x_pos", w.getWidgetXPosition());
        props.put("y_pos", w.getWidgetYPosition());
        props.put("width", w.getWidgetWidth());
        props.put("height", w.getWidgetHeight());
        props.put("is_visible", w.isWidgetVisible());
        props.put("is_enabled", w.isWidgetEnabled());
        props.put("value", w.getValue());
        return new DefaultUIWidgetData(props, customData != null ? customData : w.getCustomData(), accessData);
    }
}
