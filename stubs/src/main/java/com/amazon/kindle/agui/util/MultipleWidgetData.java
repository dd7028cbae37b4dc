// Stand-in for the e-reader's framework interface of components that describe several widgets.
package com.amazon.kindle.agui.util;

import java.util.List;

public interface MultipleWidgetData {
    List getWidgetNames();

    UIWidgetData getWidgetInfo(String name);

    boolean shouldEnumerateChildren();
}
