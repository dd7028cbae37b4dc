// Stand-in for the e-reader's framework default widget description, read from a property map.
package com.amazon.kindle.agui.util;

import java.util.HashMap;

public class DefaultUIWidgetData implements AccessibleWidgetData {
    private final HashMap props;
    private final HashMap customData;
    private final HashMap accessData;

    /** props keys: name, x_pos, y_pos, width, height, is_visible, is_enabled, value. */
    public DefaultUIWidgetData(HashMap props, HashMap customData) {
        this(props, customData, new HashMap());
    }

    public DefaultUIWidgetData(HashMap props, HashMap customData, HashMap accessData) {
        this.props = new HashMap(props);
        this.customData = customData;
        this.accessData = accessData != null ? accessData : new HashMap();
    }

    public String getName() {
        return (String) props.get("name");
    }

    public Boolean isWidgetVisible() {
        return (Boolean) props.get("is_visible");
    }

    public Boolean isWidgetEnabled() {
        return (Boolean) props.get("is_enabled");
    }

    public Object getValue() {
        return props.get("value");
    }

    public Integer getWidgetXPosition() {
        return (Integer) props.get("x_pos");
    }

    public Integer getWidgetYPosition() {
        return (Integer) props.get("y_pos");
    }

    public Integer getWidgetWidth() {
        return (Integer) props.get("width");
    }

    public Integer getWidgetHeight() {
        return (Integer) props.get("height");
    }

    public HashMap getCustomData() {
        return customData;
    }

    public HashMap getAccessDataTable() {
        return accessData;
    }
}
