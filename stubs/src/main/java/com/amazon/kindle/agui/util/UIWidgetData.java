// Stand-in for the e-reader's framework widget description used by UI tests and the screen reader.
package com.amazon.kindle.agui.util;

import java.util.HashMap;

public interface UIWidgetData {
    /** Position value for widgets that are not showing. */
    Integer DEFAULT_INTEGER = Integer.valueOf(-1);

    String getName();

    Boolean isWidgetVisible();

    Boolean isWidgetEnabled();

    Object getValue();

    Integer getWidgetXPosition();

    Integer getWidgetYPosition();

    Integer getWidgetWidth();

    Integer getWidgetHeight();

    HashMap getCustomData();
}
