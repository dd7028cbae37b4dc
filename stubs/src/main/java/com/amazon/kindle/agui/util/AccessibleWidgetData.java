// Stand-in for the e-reader's framework widget description with its accessibility table.
package com.amazon.kindle.agui.util;

import java.util.HashMap;

public interface AccessibleWidgetData extends UIWidgetData {
    HashMap getAccessDataTable();
}
