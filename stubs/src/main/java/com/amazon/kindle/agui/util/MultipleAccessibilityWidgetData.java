// Stand-in for the e-reader's framework interface of components that describe several accessible widgets.
package com.amazon.kindle.agui.util;

public interface MultipleAccessibilityWidgetData extends MultipleWidgetData {
    AccessibleWidgetData getAccessibilityWidgetInfo(String name);
}
