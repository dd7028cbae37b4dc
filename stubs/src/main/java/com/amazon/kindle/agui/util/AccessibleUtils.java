// Stand-in for the e-reader's framework accessibility helpers: access data kept as a client property map.
package com.amazon.kindle.agui.util;

import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JScrollBar;

public class AccessibleUtils {
    private static final String KEY = "kindle.accessData";

    public static void addAccessDataEntry(JComponent c, String key, Object value) {
        map(c).put(key, value);
    }

    public static void addClientAccessDataMap(JComponent c, HashMap entries) {
        map(c).putAll(entries);
    }

    /** A copy of c's access map, or null if it has none. */
    public static HashMap getAccessData(JComponent c) {
        HashMap m = (HashMap) c.getClientProperty(KEY);
        return m == null ? null : new HashMap(m);
    }

    public static HashMap getUnSupportedAccessDataMap() {
        HashMap m = new HashMap();
        m.put("accessible", AccessibleInterface.VALUE_ACCESSIBLE_FALSE);
        return m;
    }

    public static HashMap getScrollbarAccessibilityData(JScrollBar b) {
        HashMap m = new HashMap();
        m.put("accessible", AccessibleInterface.VALUE_ACCESSIBLE_TRUE);
        m.put("aria-valuenow", Integer.valueOf(b.getValue()));
        m.put("aria-valuemin", Integer.valueOf(b.getMinimum()));
        m.put("aria-valuemax", Integer.valueOf(b.getMaximum()));
        m.put("aria-orientation", b.getOrientation() == JScrollBar.VERTICAL ? "vertical" : "horizontal");
        return m;
    }

    private static HashMap map(JComponent c) {
        HashMap m = (HashMap) c.getClientProperty(KEY);
        if (m == null) {
            m = new HashMap();
            c.putClientProperty(KEY, m);
        }
        return m;
    }
}
