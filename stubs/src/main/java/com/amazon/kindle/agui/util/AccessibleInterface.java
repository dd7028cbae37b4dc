// Stand-in for the e-reader's framework accessibility constants.
package com.amazon.kindle.agui.util;

public interface AccessibleInterface {
    Boolean VALUE_ACCESSIBLE_TRUE = Boolean.TRUE;
    Boolean VALUE_ACCESSIBLE_FALSE = Boolean.FALSE;
}
